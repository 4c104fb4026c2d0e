/*
 * A no-argument function that returns a new b_2 on each call.
 */
package flipboard.service

import jj.b_2

object SharedInstanceFactory : () -> b_2 {

    override fun invoke(): b_2 {
        return b_2()
    }
}
