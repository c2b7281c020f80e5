package common.util;

public class StringUtils
{
    /** @return true when both are null or hold the same characters. */
    public static boolean equals(String first, String second)
    {
        return first == null ? second == null : first.equals(second);
    }

    /** @return true when the string is null, empty or only white space. */
    public static boolean isBlank(String value)
    {
        return value == null || value.trim().isEmpty();
    }
}
