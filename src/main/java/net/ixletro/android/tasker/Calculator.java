/*
 * Evaluates an arithmetic expression by recursive descent. sum handles + and -, product handles *,
 * / and %, power handles ^, and unary handles signs, brackets and number literals, each level
 * calling the next tighter one. All levels share the text and the read position pos, which only
 * moves forward as characters are taken.
 */
package net.ixletro.android.tasker;

/**
 * The arithmetic of Set Variable with maths on: numbers, + - * / % and ^, brackets and unary
 * minus. evaluate gives null for an expression it can't read.
 */
final class Calculator
{
    private final String text;
    private int pos = 0;

    private Calculator(String text)
    {
        // Spaces are removed first, so the parser never has to skip them: "1 + 2" reads as "1+2".
        this.text = text.replace(" ", "");
    }

    static String evaluate(String expression)
    {
        try
        {
            final Calculator c = new Calculator(expression);
            final double d = c.sum();
            // Leftover text means part of the input was not understood; for example, "2)" stops
            // after the 2. NaN or infinite results, such as 1/0, also give null.
            if (c.pos != c.text.length() || Double.isNaN(d) || Double.isInfinite(d))
                return null;
            // Whole numbers under 1e15 print without a decimal point: 6/2 gives "3", while 7/2
            // gives "3.5".
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
        }
        catch (RuntimeException e)
        {
            Log.warn("Calculator", "can't evaluate " + expression + ": " + e);
            return null;
        }
    }

    private boolean take(char c)
    {
        if (pos < text.length() && text.charAt(pos) == c)
        {
            pos++;
            return true;
        }
        return false;
    }

    private double sum()
    {
        double d = product();
        while (true)
            if (take('+'))
                d += product();
            else if (take('-'))
                d -= product();
            else
                return d;
    }

    private double product()
    {
        double d = power();
        while (true)
            if (take('*'))
                d *= power();
            else if (take('/'))
                d /= power();
            else if (take('%'))
                d %= power();
            else
                return d;
    }

    private double power()
    {
        final double d = unary();
        // Recursing on the right makes ^ right-associative: 2^3^2 is 2^9 = 512.
        return take('^') ? Math.pow(d, power()) : d;
    }

    private double unary()
    {
        // Signs bind tighter than ^, so -2^2 is (-2)^2 = 4.
        if (take('-'))
            return -unary();
        if (take('+'))
            return unary();
        if (take('('))
        {
            final double d = sum();
            if (!take(')'))
                throw new IllegalArgumentException("missing ) at " + pos);
            return d;
        }
        final int start = pos;
        while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
            pos++;
        // When no digit or dot follows, as in "*3", parseDouble throws NumberFormatException,
        // which evaluate turns into null.
        return Double.parseDouble(text.substring(start, pos));
    }
}
