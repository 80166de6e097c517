/*
 * Immutable event holding an optional integer code, a required payload and a required priority,
 * with equality, hashing and text built from all three.
 */
package events;

final class Event extends EventBase {

  @Override
  public Integer getCode()
  {
    return this.code;
  }

  private final Integer code;

  @Override
  public Object getPayload()
  {
    return this.payload;
  }

  private final Object payload;

  @Override
  public EventPriority getPriority()
  {
    return this.priority;
  }

  private final EventPriority priority;

  Event(
      Integer code,
      Object payload,
      EventPriority priority)
  {
    // Payload and priority are checked up front so equals and hashCode can call them directly;
    // only code may be null.
    if (payload == null)
    {
      throw new NullPointerException("Null payload");
    }
    this.payload = payload;
    if (priority == null)
    {
      throw new NullPointerException("Null priority");
    }
    this.priority = priority;
    this.code = code;
  }

  @Override
  public boolean equals(Object o)
  {
    if (o == this)
    {
      return true;
    }
    // Compares against any EventBase through its getters, so a different EventBase with the same
    // three values counts as equal.
    if (o instanceof EventBase)
    {
      EventBase that = (EventBase) o;
      return ((code == null) ? (that.getCode() == null) : code.equals(that.getCode()))
          && payload.equals(that.getPayload())
          && priority.equals(that.getPriority());
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    // Each field is mixed in by multiplying by 1000003 and XORing its hash, with a null code
    // counting as 0.
    int h = 1;
    h *= 1000003;
    h ^= (code == null) ? 0 : code.hashCode();
    h *= 1000003;
    h ^= payload.hashCode();
    h *= 1000003;
    h ^= priority.hashCode();
    return h;
  }

  @Override
  public String toString()
  {
    return "Event{"
        + "code=" + code + ", "
        + "payload=" + payload + ", "
        + "priority=" + priority
        +"}";
  }
}
