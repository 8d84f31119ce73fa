/*
 * Holds a reason's code, type, name and flag bits, with bit 0 marking it enabled; toString returns
 * the name.
 */
package quanolin.sure.data;

import java.io.Serializable;

public class Reason
  implements Serializable
{
  private static final long serialVersionUID = -3578054783085827583L;
  private int code;
  private int type;
  private String name;
  private int flags;

  public Reason(int code, int type, String name, int flags)
  {
    this.code = code;
    this.type = type;
    this.name = name;
    this.flags = flags;
  }

  public int getCode()
  {
    return this.code;
  }

  public int getType()
  {
    return this.type;
  }

  public boolean isEnabled()
  {
    return (this.flags & 0x1) != 0;
  }

  /**
   * Bit 1 of the flags marks a reason that blocks the microphone (no interview audio).
   */
  public boolean blocksMicrophone()
  {
    return (this.flags & 0x2) != 0;
  }

  public String toString()
  {
    return this.name;
  }
}
