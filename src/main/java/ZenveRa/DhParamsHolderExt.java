package ZenveRa;

/**
 * Declares nothing beyond DsaKeyParams.
 */
class DhParamsHolderExt extends DsaKeyParams
{
}
