/*
 * Holds two kinds of static data: int constants from 0 to 20, which javac inlines into each reader
 * as compile-time constants, and public int arrays whose elements are read at run time. Every
 * array is listed in ascending numeric order, and several ids appear in more than one array. No
 * method here reads either table, so any pairing of a constant with an array happens in callers,
 * where the array's length bounds which constants are valid positions in it.
 */
package app.resources;

public final class StyleableIds
{
    /**
     * attrIdA to attrIdJ continue the run that attrIdN to attrIdW begin at 0 to 9, going from 10
     * to 20 with 18 unused. Of the arrays shown, only styleableV, with 21 entries, has positions
     * above 13.
     */
    public static final int attrIdA = 10 ;
    public static final int attrIdB = 11 ;
    /**
     * attrIdB0 to attrIdF0 hold 0 to 4, and styleableA0 and styleableLowerU0 are the only shown
     * arrays with exactly five entries.
     */
    public static final int attrIdB0 = 0 ;
    public static final int attrIdC = 12 ;
    public static final int attrIdC0 = 1 ;
    public static final int attrIdD = 13 ;
    public static final int attrIdD0 = 2 ;
    public static final int attrIdE = 14 ;
    public static final int attrIdE0 = 3 ;
    public static final int attrIdF = 15 ;
    public static final int attrIdF0 = 4 ;
    public static final int attrIdG = 16 ;
    public static final int attrIdH = 17 ;
    public static final int attrIdI = 19 ;
    public static final int attrIdJ = 20 ;
    /**
     * Many names share a value (attrIdL, attrIdN, attrIdY and attrIdLowerB are all 0), so two such
     * names cannot both be case labels in one switch, and a comparison with one cannot tell which
     * name was meant.
     */
    public static final int attrIdL = 0 ;
    public static final int attrIdN = 0 ;
    public static final int attrIdO = 1 ;
    public static final int attrIdP = 2 ;
    public static final int attrIdQ = 3 ;
    public static final int attrIdR = 4 ;
    public static final int attrIdS = 5 ;
    public static final int attrIdT = 6 ;
    public static final int attrIdU = 7 ;
    public static final int attrIdV = 8 ;
    public static final int attrIdW = 9 ;
    public static final int attrIdY = 0 ;
    public static final int attrIdZ = 1 ;
    public static final int attrIdLowerA0 = 2 ;
    public static final int attrIdLowerB = 0 ;
    /**
     * attrIdLowerC0 through attrIdLowerP0 run from 0 to 13 without a gap, and styleableLowerB0
     * holds exactly 14 entries, so each value in the run is a valid position there. A value of 14
     * would throw ArrayIndexOutOfBoundsException.
     */
    public static final int attrIdLowerC0 = 0 ;
    public static final int attrIdLowerD = 0 ;
    public static final int attrIdLowerD0 = 1 ;
    public static final int attrIdLowerE0 = 2 ;
    public static final int attrIdLowerF = 0 ;
    public static final int attrIdLowerF0 = 3 ;
    public static final int attrIdLowerG = 1 ;
    public static final int attrIdLowerG0 = 4 ;
    public static final int attrIdLowerH = 2 ;
    public static final int attrIdLowerH0 = 5 ;
    public static final int attrIdLowerI = 3 ;
    public static final int attrIdLowerI0 = 6 ;
    public static final int attrIdLowerJ0 = 7 ;
    public static final int attrIdLowerK = 0 ;
    public static final int attrIdLowerK0 = 8 ;
    public static final int attrIdLowerL = 1 ;
    public static final int attrIdLowerL0 = 9 ;
    public static final int attrIdLowerM0 = 10 ;
    public static final int attrIdLowerN = 0 ;
    public static final int attrIdLowerN0 = 11 ;
    public static final int attrIdLowerO = 1 ;
    public static final int attrIdLowerO0 = 12 ;
    public static final int attrIdLowerP = 2 ;
    public static final int attrIdLowerP0 = 13 ;
    /**
     * attrIdLowerR to attrIdLowerU hold 0 to 3, matching the four entries each of styleableE and
     * styleableQ.
     */
    public static final int attrIdLowerR = 0 ;
    public static final int attrIdLowerR0 = 0 ;
    public static final int attrIdLowerS = 1 ;
    public static final int attrIdLowerS0 = 1 ;
    public static final int attrIdLowerT = 2 ;
    public static final int attrIdLowerT0 = 2 ;
    public static final int attrIdLowerU = 3 ;
    public static final int attrIdLowerV0 = 0 ;
    public static final int attrIdLowerW = 0 ;
    public static final int attrIdLowerW0 = 1 ;
    public static final int attrIdLowerX = 1 ;
    public static final int attrIdLowerX0 = 2 ;
    public static final int attrIdLowerY = 8 ;
    public static final int attrIdLowerY0 = 3 ;
    public static final int attrIdLowerZ = 9 ;
    public static final int attrIdLowerZ0 = 4 ;

    /**
     * Unlike the int fields, these arrays are not compile-time constants: final fixes only the
     * reference, every reader shares the same array object, and a write to an element is seen by
     * every other reader.
     */
    public static final int [] styleableA =
        new int []
            {
                2130969075,
            } ;

    public static final int [] styleableC =
        new int []
            {
                2130969643,
            } ;

    public static final int [] styleableE =
        new int []
            {
                2130969228,
                2130969238,
                2130969249,
                2130969257,
            } ;

    public static final int [] styleableJ =
        new int []
            {
                2130969832,
                2130969833,
            } ;

    public static final int [] styleableM =
        new int []
            {
                2130969232,
                2130969633,
                2130969645,
            } ;

    public static final int [] styleableQ =
        new int []
            {
                2130968648,
                2130968946,
                2130969371,
                2130969487,
            } ;

    /**
     * styleableV has 21 entries: 17 values from 16842901 to 16843288, then four from 2130969107 to
     * 2130969760. They are in ascending order, so inserting a value moves every later entry up one
     * position.
     */
    public static final int [] styleableV =
        new int []
            {
                16842901,
                16842904,
                16842927,
                16842965,
                16842966,
                16842967,
                16842968,
                16842969,
                16843087,
                16843091,
                16843092,
                16843094,
                16843105,
                16843106,
                16843107,
                16843108,
                16843288,
                2130969107,
                2130969128,
                2130969264,
                2130969760,
            } ;

    /**
     * 2130969107, the only entry of styleableK, also appears in styleableV and styleableLowerB0,
     * so an id is not unique to one array.
     */
    public static final int [] styleableK =
        new int []
            {
                2130969107,
            } ;

    /**
     * styleableM2 has 10 entries, at positions 0 to 9, and shares 2130969232 with styleableM.
     */
    public static final int [] styleableM2 =
        new int []
            {
                2130968924,
                2130968988,
                2130968990,
                2130968992,
                2130969137,
                2130969232,
                2130969636,
                2130969750,
                2130969847,
                2130969848,
            } ;

    public static final int [] styleableX =
        new int []
            {
                2130968576,
                2130968577,
                2130968644,
            } ;

    public static final int [] styleableLowerB0 =
        new int []
            {
                16842901,
                16842904,
                16843033,
                16843087,
                16843121,
                16843660,
                2130968667,
                2130968799,
                2130969107,
                2130969201,
                2130969206,
                2130969208,
                2130969592,
                2130969862,
            } ;

    public static final int [] styleableLowerQ0 =
        new int []
            {
                16843033,
                16843160,
                2130969892,
            } ;

    public static final int [] styleableLowerU0 =
        new int []
            {
                16842901,
                2130969233,
                2130969620,
                2130969887,
                2130969888,
            } ;

    /**
     * styleableA0 holds five ids in ascending order, including two adjacent pairs: 2130969546 with
     * 2130969547, and 2130969880 with 2130969881.
     */
    public static final int [] styleableA0 =
        new int []
            {
                2130969072,
                2130969546,
                2130969547,
                2130969880,
                2130969881,
            } ;
}
