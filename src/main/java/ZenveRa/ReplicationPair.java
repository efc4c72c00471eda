/*
 * Passes a listener and an owner object unchanged to the BaseArgs constructor and adds no state of
 * its own.
 */
package ZenveRa;

public class ReplicationPair
    extends BaseArgs {
  public ReplicationPair(Object listener,
                         Object owner) {
    super(listener, owner);
  }
}
