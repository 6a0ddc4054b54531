/* Stand-in for the GSN server's AbstractWrapper (the server is a host, not rebuilt): empty; it only makes the package gsn.wrappers, which an uploaded wrapper's rewritten copy imports, exist on the compile class path. */
package gsn.wrappers;

public abstract class AbstractWrapper
{
}
