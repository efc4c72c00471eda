/*
 * Package-private subclass of BaseStub that declares no members of its own.
 */
package ZenveRa;

class StubBase extends BaseStub {
}
