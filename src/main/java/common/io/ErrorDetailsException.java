package common.io;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * An error to show the user: a reason, any details and the cause. Two errors with the same reason
 * and details are the same error, so a repeat is shown once.
 */
public class ErrorDetailsException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final String reason;
    private final List<String> details = Collections.emptyList();
    private final Date date = new Date();

    public ErrorDetailsException(String reason)
    {
        this(reason, null);
    }

    public ErrorDetailsException(String reason, Throwable cause)
    {
        super(reason, cause);
        this.reason = reason;
    }

    public String getReason()
    {
        return reason;
    }

    public List<String> getDetails()
    {
        return details;
    }

    /** @return when this error was made. */
    public Date getDate()
    {
        return date;
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof ErrorDetailsException))
        {
            return false;
        }
        ErrorDetailsException that = (ErrorDetailsException) other;
        return Objects.equals(reason, that.reason) && details.equals(that.details);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(reason, details);
    }
}
