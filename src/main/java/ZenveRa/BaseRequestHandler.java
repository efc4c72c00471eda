/*
 * Abstract class that adds no members to RequestHandler.
 */
package ZenveRa;

public abstract class BaseRequestHandler extends RequestHandler
{
}
