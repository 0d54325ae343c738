/*
 * Callback that receives a built signed message and returns a result.
 */
package pl.meldetro.smimelib.smime;

public interface SignatureHandler
{
    public Object handle(SignedMessage message) throws Exception;
}
