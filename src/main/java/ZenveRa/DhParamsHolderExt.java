package ZenveRa;

/**
 * Declares nothing beyond KeySpecBase.
 */
class DhParamsHolderExt extends KeySpecBase
{
}
