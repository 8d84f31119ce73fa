/*
 * Closed int range with flags, built like RotationInterval; the overlap test includes both ends.
 * Equality checks the class too, so it never equals a RotationInterval with the same values.
 */
package quanolin.sure.data;

import java.io.Serializable;

public class SelfFillInterval implements Serializable
{
  private static final long serialVersionUID = 582209453542706L;
  private int start;
  private int end;
  private short flags;

  public SelfFillInterval(int start, int end, short flags)
  {
    this.start = start;
    this.end = end;
    this.flags = flags;
  }

  public int getEnd()
  {
    return this.end;
  }

  public int getStart()
  {
    return this.start;
  }

  public boolean overlaps(int start, int end)
  {
    // Example: [10,20] overlaps (20,30) because 10 <= 30 and 20 <= 20, but not (21,30).
    return (this.start <= end) && (start <= this.end);
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof SelfFillInterval))
      return false;
    SelfFillInterval interval = (SelfFillInterval)obj;
    return (interval.start == this.start) && (interval.end == this.end) && (interval.flags == this.flags);
  }

  public int hashCode()
  {
    return 5267 + this.start + this.end + this.flags;
  }
}
