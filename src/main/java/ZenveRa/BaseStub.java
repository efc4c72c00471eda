package ZenveRa;

/**
 * The base of StubBase; it declares nothing.
 */
class BaseStub {
}
