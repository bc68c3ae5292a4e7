/*
 * Holds a pattern string and an index. Only the string has a setter, so index stays 0 unless
 * package code assigns it.
 */
package lorvilia.opencart.mobikul;

class Pattern
{
    String pattern;

    public String getPattern()
    {
        return pattern;
    }

    public int getIndex()
    {
        return index;
    }

    int index;

    public void setPattern(String pattern)
    {
        this.pattern = pattern;
    }

    public Pattern()
    {

    }
}
