/*
 * Holds only public static final int fields with literal initializers, so it has no methods, no
 * mutable state and no required call order. Each field is a compile-time constant, so javac copies
 * its value into every class that reads it. A changed value therefore reaches only classes
 * recompiled against this table, and the fields can serve as switch case labels. Names come in
 * families, such as resA with resA0 to resA4 and resLowerA with resLowerA0 to resLowerA4, but the
 * values follow their own order, so code must name each constant rather than compute one from
 * another.
 */
package app.resources;

/**
 * Declared final so no subclass can extend the table. No constructor is written, so javac supplies
 * a public no-argument one, but every field is static, so an instance carries nothing.
 */
public final class ResourceIds
{
    /**
     * resA through resQ take consecutive values from 2131558461 to 2131558477, so resB minus resA
     * is 1 and resQ minus resA is 16. That pattern ends at resR, so no id here should be found by
     * adding an offset to resA.
     */
    public static final int resA = 2131558461 ;
    /**
     * The suffix-0 family is not contiguous: resB0 is 2131558554 and resC0 is 2131558556, skipping
     * one value, and resF0 at 2131558572 is 14 above resE0. From resF0 to resZ0 (2131558592) the
     * values step by exactly one.
     */
    public static final int resA0 = 2131558553 ;
    /**
     * The suffix-1 family is the only fully contiguous one in this table: resA1 is 2131558693 and
     * each later letter adds one, ending at resZ1 = 2131558718, which is resA1 plus 25.
     */
    public static final int resA1 = 2131558693 ;
    /**
     * The suffix-2 values have several gaps: from resB2 (2131558827) to resC2 (2131558829), from
     * resF2 (2131558832) to resG2 (2131558834) and from resO2 (2131558842) to resP2 (2131558844).
     * They then jump 13 from resU2 (2131558849) to resV2 (2131558862) and 5 from resX2
     * (2131558864) to resY2 (2131558869).
     */
    public static final int resA2 = 2131558826 ;
    /**
     * The suffix-3 values climb by one from resA3 (2131558901) to resK3 (2131558911), then jump 5
     * to resL3 and skip 2131558919 before resO3. After a jump of 7 from resQ3 (2131558922) to
     * resR3 (2131558929), they run by one to resZ3 (2131558937).
     */
    public static final int resA3 = 2131558901 ;
    /**
     * The suffix-4 family skips 2131558988 before resE4 and 2131558995 before resK4, and jumps 5
     * from resR4 (2131559003) to resS4 (2131559008). It ends at resU4, since no resV4 through
     * resZ4 is declared.
     */
    public static final int resA4 = 2131558984 ;
    public static final int resB = 2131558462 ;
    public static final int resB0 = 2131558554 ;
    public static final int resB1 = 2131558694 ;
    public static final int resB2 = 2131558827 ;
    public static final int resB3 = 2131558902 ;
    public static final int resB4 = 2131558985 ;
    public static final int resC = 2131558463 ;
    public static final int resC0 = 2131558556 ;
    public static final int resC1 = 2131558695 ;
    public static final int resC2 = 2131558829 ;
    public static final int resC3 = 2131558903 ;
    public static final int resC4 = 2131558986 ;
    public static final int resD = 2131558464 ;
    public static final int resD0 = 2131558557 ;
    public static final int resD1 = 2131558696 ;
    public static final int resD2 = 2131558830 ;
    public static final int resD3 = 2131558904 ;
    public static final int resD4 = 2131558987 ;
    public static final int resE = 2131558465 ;
    public static final int resE0 = 2131558558 ;
    public static final int resE1 = 2131558697 ;
    public static final int resE2 = 2131558831 ;
    public static final int resE3 = 2131558905 ;
    public static final int resE4 = 2131558989 ;
    public static final int resF = 2131558466 ;
    public static final int resF0 = 2131558572 ;
    public static final int resF1 = 2131558698 ;
    public static final int resF2 = 2131558832 ;
    public static final int resF3 = 2131558906 ;
    public static final int resF4 = 2131558990 ;
    public static final int resG = 2131558467 ;
    public static final int resG0 = 2131558573 ;
    public static final int resG1 = 2131558699 ;
    public static final int resG2 = 2131558834 ;
    public static final int resG3 = 2131558907 ;
    public static final int resG4 = 2131558991 ;
    public static final int resH = 2131558468 ;
    public static final int resH0 = 2131558574 ;
    public static final int resH1 = 2131558700 ;
    public static final int resH2 = 2131558835 ;
    public static final int resH3 = 2131558908 ;
    public static final int resH4 = 2131558992 ;
    public static final int resI = 2131558469 ;
    public static final int resI0 = 2131558575 ;
    public static final int resI1 = 2131558701 ;
    public static final int resI2 = 2131558836 ;
    public static final int resI3 = 2131558909 ;
    public static final int resI4 = 2131558993 ;
    public static final int resJ = 2131558470 ;
    public static final int resJ0 = 2131558576 ;
    public static final int resJ1 = 2131558702 ;
    public static final int resJ2 = 2131558837 ;
    public static final int resJ3 = 2131558910 ;
    public static final int resJ4 = 2131558994 ;
    public static final int resK = 2131558471 ;
    public static final int resK0 = 2131558577 ;
    public static final int resK1 = 2131558703 ;
    public static final int resK2 = 2131558838 ;
    public static final int resK3 = 2131558911 ;
    public static final int resK4 = 2131558996 ;
    public static final int resL = 2131558472 ;
    public static final int resL0 = 2131558578 ;
    public static final int resL1 = 2131558704 ;
    public static final int resL2 = 2131558839 ;
    public static final int resL3 = 2131558916 ;
    public static final int resL4 = 2131558997 ;
    public static final int resM = 2131558473 ;
    public static final int resM0 = 2131558579 ;
    public static final int resM1 = 2131558705 ;
    public static final int resM2 = 2131558840 ;
    public static final int resM3 = 2131558917 ;
    public static final int resM4 = 2131558998 ;
    public static final int resN = 2131558474 ;
    public static final int resN0 = 2131558580 ;
    public static final int resN1 = 2131558706 ;
    public static final int resN2 = 2131558841 ;
    public static final int resN3 = 2131558918 ;
    public static final int resN4 = 2131558999 ;
    public static final int resO = 2131558475 ;
    public static final int resO0 = 2131558581 ;
    public static final int resO1 = 2131558707 ;
    public static final int resO2 = 2131558842 ;
    public static final int resO3 = 2131558920 ;
    public static final int resO4 = 2131559000 ;
    public static final int resP = 2131558476 ;
    public static final int resP0 = 2131558582 ;
    public static final int resP1 = 2131558708 ;
    public static final int resP2 = 2131558844 ;
    public static final int resP3 = 2131558921 ;
    public static final int resP4 = 2131559001 ;
    public static final int resQ = 2131558477 ;
    public static final int resQ0 = 2131558583 ;
    public static final int resQ1 = 2131558709 ;
    public static final int resQ2 = 2131558845 ;
    public static final int resQ3 = 2131558922 ;
    public static final int resQ4 = 2131559002 ;
    /**
     * resR is 2131558495, 18 above resQ, so the plain uppercase run breaks here even though the
     * names continue alphabetically.
     */
    public static final int resR = 2131558495 ;
    public static final int resR0 = 2131558584 ;
    public static final int resR1 = 2131558710 ;
    public static final int resR2 = 2131558846 ;
    public static final int resR3 = 2131558929 ;
    public static final int resR4 = 2131559003 ;
    /**
     * resS jumps another 8, to 2131558503; from here, resT to resZ (2131558510) step by one again.
     */
    public static final int resS = 2131558503 ;
    public static final int resS0 = 2131558585 ;
    public static final int resS1 = 2131558711 ;
    public static final int resS2 = 2131558847 ;
    public static final int resS3 = 2131558930 ;
    public static final int resS4 = 2131559008 ;
    public static final int resT = 2131558504 ;
    public static final int resT0 = 2131558586 ;
    public static final int resT1 = 2131558712 ;
    public static final int resT2 = 2131558848 ;
    public static final int resT3 = 2131558931 ;
    public static final int resT4 = 2131559009 ;
    public static final int resU = 2131558505 ;
    public static final int resU0 = 2131558587 ;
    public static final int resU1 = 2131558713 ;
    public static final int resU2 = 2131558849 ;
    public static final int resU3 = 2131558932 ;
    /**
     * resU4 = 2131559010 is the largest value in this table and sits 15924637 below
     * Integer.MAX_VALUE (2147483647). Arithmetic on these ids has that much room before an int
     * overflows to a negative number.
     */
    public static final int resU4 = 2131559010 ;
    public static final int resV = 2131558506 ;
    public static final int resV0 = 2131558588 ;
    public static final int resV1 = 2131558714 ;
    public static final int resV2 = 2131558862 ;
    public static final int resV3 = 2131558933 ;
    /**
     * resV through resZ each have only suffixes 0 to 3, so code expecting a fifth member for every
     * uppercase letter finds none for these five.
     */
    public static final int resW = 2131558507 ;
    public static final int resW0 = 2131558589 ;
    public static final int resW1 = 2131558715 ;
    public static final int resW2 = 2131558863 ;
    public static final int resW3 = 2131558934 ;
    public static final int resX = 2131558508 ;
    public static final int resX0 = 2131558590 ;
    public static final int resX1 = 2131558716 ;
    public static final int resX2 = 2131558864 ;
    public static final int resX3 = 2131558935 ;
    public static final int resY = 2131558509 ;
    public static final int resY0 = 2131558591 ;
    public static final int resY1 = 2131558717 ;
    public static final int resY2 = 2131558869 ;
    public static final int resY3 = 2131558936 ;
    /**
     * resZ (2131558510) is directly followed in value by resLowerA0 (2131558511), so uppercase and
     * lowercase families interleave when the constants are sorted numerically.
     */
    public static final int resZ = 2131558510 ;
    public static final int resZ0 = 2131558592 ;
    public static final int resZ1 = 2131558718 ;
    public static final int resZ2 = 2131558870 ;
    public static final int resZ3 = 2131558937 ;
    /**
     * resLowerA = 2131558428 is the smallest value in this table, 33 below resA. The plain
     * lowercase family starts with gaps (resLowerB is 2131558432, resLowerC is 2131558434) and
     * later skips 2131558456 and 2131558458 before resLowerY and resLowerZ.
     */
    public static final int resLowerA = 2131558428 ;
    /**
     * resLowerA0 to resLowerU0 run by one from 2131558511 to 2131558531. resLowerV0 then skips to
     * 2131558533, and resLowerW0 jumps 16 to 2131558549.
     */
    public static final int resLowerA0 = 2131558511 ;
    /**
     * resLowerA1 (2131558593) sits one above resZ0 (2131558592). The family skips a value before
     * each of resLowerC1, resLowerF1 and resLowerP1, jumps 71 from resLowerQ1 (2131558612) to
     * resLowerR1 (2131558683), and skips 2131558684 before resLowerS1.
     */
    public static final int resLowerA1 = 2131558593 ;
    /**
     * The lowercase suffix-2 values are widely spaced in places: resLowerF2 is 2131558728,
     * resLowerG2 is 2131558754 and resLowerH2 is 2131558785, gaps of 26 and 31.
     */
    public static final int resLowerA2 = 2131558721 ;
    /**
     * resLowerA3 to resLowerF3 run from 2131558872 to 2131558877. After gaps before resLowerG3 and
     * resLowerJ3, the values run by one up to resLowerZ3 = 2131558900, directly below resA3.
     */
    public static final int resLowerA3 = 2131558872 ;
    /**
     * resLowerA4 (2131558938) is one above resZ3. Gaps follow before resLowerC4, resLowerK4,
     * resLowerL4 and resLowerT4, plus a jump of 16 from resLowerP4 (2131558957) to resLowerQ4
     * (2131558973).
     */
    public static final int resLowerA4 = 2131558938 ;
    public static final int resLowerB = 2131558432 ;
    public static final int resLowerB0 = 2131558512 ;
    public static final int resLowerB1 = 2131558594 ;
    public static final int resLowerB2 = 2131558724 ;
    public static final int resLowerB3 = 2131558873 ;
    public static final int resLowerB4 = 2131558939 ;
    public static final int resLowerC = 2131558434 ;
    public static final int resLowerC0 = 2131558513 ;
    public static final int resLowerC1 = 2131558596 ;
    public static final int resLowerC2 = 2131558725 ;
    public static final int resLowerC3 = 2131558874 ;
    public static final int resLowerC4 = 2131558942 ;
    public static final int resLowerD = 2131558435 ;
    public static final int resLowerD0 = 2131558514 ;
    public static final int resLowerD1 = 2131558597 ;
    public static final int resLowerD2 = 2131558726 ;
    public static final int resLowerD3 = 2131558875 ;
    public static final int resLowerD4 = 2131558943 ;
    public static final int resLowerE = 2131558436 ;
    public static final int resLowerE0 = 2131558515 ;
    public static final int resLowerE1 = 2131558598 ;
    public static final int resLowerE2 = 2131558727 ;
    public static final int resLowerE3 = 2131558876 ;
    public static final int resLowerE4 = 2131558944 ;
    public static final int resLowerF = 2131558437 ;
    public static final int resLowerF0 = 2131558516 ;
    public static final int resLowerF1 = 2131558600 ;
    public static final int resLowerF2 = 2131558728 ;
    public static final int resLowerF3 = 2131558877 ;
    public static final int resLowerF4 = 2131558945 ;
    public static final int resLowerG = 2131558438 ;
    public static final int resLowerG0 = 2131558517 ;
    public static final int resLowerG1 = 2131558601 ;
    public static final int resLowerG2 = 2131558754 ;
    public static final int resLowerG3 = 2131558879 ;
    public static final int resLowerG4 = 2131558946 ;
    public static final int resLowerH = 2131558439 ;
    public static final int resLowerH0 = 2131558518 ;
    public static final int resLowerH1 = 2131558602 ;
    public static final int resLowerH2 = 2131558785 ;
    public static final int resLowerH3 = 2131558880 ;
    public static final int resLowerH4 = 2131558947 ;
    public static final int resLowerI = 2131558440 ;
    public static final int resLowerI0 = 2131558519 ;
    public static final int resLowerI1 = 2131558603 ;
    public static final int resLowerI2 = 2131558786 ;
    public static final int resLowerI3 = 2131558881 ;
    public static final int resLowerI4 = 2131558948 ;
    public static final int resLowerJ = 2131558441 ;
    public static final int resLowerJ0 = 2131558520 ;
    public static final int resLowerJ1 = 2131558604 ;
    public static final int resLowerJ2 = 2131558802 ;
    public static final int resLowerJ3 = 2131558884 ;
    public static final int resLowerJ4 = 2131558949 ;
    public static final int resLowerK = 2131558442 ;
    public static final int resLowerK0 = 2131558521 ;
    public static final int resLowerK1 = 2131558605 ;
    public static final int resLowerK2 = 2131558804 ;
    public static final int resLowerK3 = 2131558885 ;
    public static final int resLowerK4 = 2131558951 ;
    public static final int resLowerL = 2131558443 ;
    public static final int resLowerL0 = 2131558522 ;
    public static final int resLowerL1 = 2131558606 ;
    public static final int resLowerL2 = 2131558805 ;
    public static final int resLowerL3 = 2131558886 ;
    public static final int resLowerL4 = 2131558953 ;
    public static final int resLowerM = 2131558444 ;
    public static final int resLowerM0 = 2131558523 ;
    public static final int resLowerM1 = 2131558607 ;
    public static final int resLowerM2 = 2131558808 ;
    public static final int resLowerM3 = 2131558887 ;
    public static final int resLowerM4 = 2131558954 ;
    public static final int resLowerN = 2131558445 ;
    public static final int resLowerN0 = 2131558524 ;
    public static final int resLowerN1 = 2131558608 ;
    public static final int resLowerN2 = 2131558809 ;
    public static final int resLowerN3 = 2131558888 ;
    public static final int resLowerN4 = 2131558955 ;
    public static final int resLowerO = 2131558446 ;
    public static final int resLowerO0 = 2131558525 ;
    public static final int resLowerO1 = 2131558609 ;
    public static final int resLowerO2 = 2131558810 ;
    public static final int resLowerO3 = 2131558889 ;
    public static final int resLowerO4 = 2131558956 ;
    public static final int resLowerP = 2131558447 ;
    public static final int resLowerP0 = 2131558526 ;
    public static final int resLowerP1 = 2131558611 ;
    public static final int resLowerP2 = 2131558811 ;
    public static final int resLowerP3 = 2131558890 ;
    public static final int resLowerP4 = 2131558957 ;
    public static final int resLowerQ = 2131558448 ;
    public static final int resLowerQ0 = 2131558527 ;
    public static final int resLowerQ1 = 2131558612 ;
    public static final int resLowerQ2 = 2131558812 ;
    public static final int resLowerQ3 = 2131558891 ;
    public static final int resLowerQ4 = 2131558973 ;
    public static final int resLowerR = 2131558449 ;
    public static final int resLowerR0 = 2131558528 ;
    public static final int resLowerR1 = 2131558683 ;
    public static final int resLowerR2 = 2131558813 ;
    public static final int resLowerR3 = 2131558892 ;
    public static final int resLowerR4 = 2131558974 ;
    public static final int resLowerS = 2131558450 ;
    public static final int resLowerS0 = 2131558529 ;
    public static final int resLowerS1 = 2131558685 ;
    public static final int resLowerS2 = 2131558814 ;
    public static final int resLowerS3 = 2131558893 ;
    public static final int resLowerS4 = 2131558975 ;
    public static final int resLowerT = 2131558451 ;
    public static final int resLowerT0 = 2131558530 ;
    public static final int resLowerT1 = 2131558686 ;
    public static final int resLowerT2 = 2131558817 ;
    public static final int resLowerT3 = 2131558894 ;
    public static final int resLowerT4 = 2131558977 ;
    public static final int resLowerU = 2131558452 ;
    public static final int resLowerU0 = 2131558531 ;
    public static final int resLowerU1 = 2131558687 ;
    public static final int resLowerU2 = 2131558818 ;
    public static final int resLowerU3 = 2131558895 ;
    public static final int resLowerU4 = 2131558978 ;
    public static final int resLowerV = 2131558453 ;
    public static final int resLowerV0 = 2131558533 ;
    public static final int resLowerV1 = 2131558688 ;
    public static final int resLowerV2 = 2131558819 ;
    public static final int resLowerV3 = 2131558896 ;
    public static final int resLowerV4 = 2131558979 ;
    public static final int resLowerW = 2131558454 ;
    public static final int resLowerW0 = 2131558549 ;
    public static final int resLowerW1 = 2131558689 ;
    public static final int resLowerW2 = 2131558820 ;
    public static final int resLowerW3 = 2131558897 ;
    public static final int resLowerW4 = 2131558980 ;
    public static final int resLowerX = 2131558455 ;
    public static final int resLowerX0 = 2131558550 ;
    public static final int resLowerX1 = 2131558690 ;
    public static final int resLowerX2 = 2131558821 ;
    public static final int resLowerX3 = 2131558898 ;
    public static final int resLowerX4 = 2131558981 ;
    public static final int resLowerY = 2131558457 ;
    public static final int resLowerY0 = 2131558551 ;
    public static final int resLowerY1 = 2131558691 ;
    public static final int resLowerY2 = 2131558824 ;
    public static final int resLowerY3 = 2131558899 ;
    public static final int resLowerY4 = 2131558982 ;
    /**
     * For suffixes 0 to 4, each lowercase family ends one below the first member of the matching
     * uppercase family, from resLowerZ0 2131558552 against resA0 2131558553 to resLowerZ4
     * 2131558983 against resA4 2131558984. The plain pair differs by two: 2131558459 against
     * 2131558461.
     */
    public static final int resLowerZ = 2131558459 ;
    public static final int resLowerZ0 = 2131558552 ;
    public static final int resLowerZ1 = 2131558692 ;
    public static final int resLowerZ2 = 2131558825 ;
    public static final int resLowerZ3 = 2131558900 ;
    public static final int resLowerZ4 = 2131558983 ;
}
