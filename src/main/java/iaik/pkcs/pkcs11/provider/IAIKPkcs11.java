package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Token;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The JCA provider on one PKCS#11 token. It registers each engine that the token supports; the
 * engines do their work on the token with the keys of this provider, and hand other keys to the
 * software delegate provider if software delegation is enabled.
 */
public class IAIKPkcs11
  extends Provider
{

  /**
   * The engines: the JCA name, then the class below this package. Where two classes give one
   * name, the first that the token supports is registered.
   */
  protected static final String[][] ENGINES = {
    { "Signature.RawDSA", "signatures.dsa.DsaSignature" },
    { "Signature.SHA1withDSA", "signatures.dsa.ExternalSha1DsaSignature" },
    { "Signature.SHA256withDSA", "signatures.dsa.ExternalSha256DsaSignature" },
    { "Signature.RawECDSA", "signatures.ecdsa.EcdsaSignature" },
    { "Signature.SHA1withECDSA", "signatures.ecdsa.ExternalSha1EcdsaSignature" },
    { "Signature.SHA224withECDSA", "signatures.ecdsa.ExternalSha224EcdsaSignature" },
    { "Signature.SHA256withECDSA", "signatures.ecdsa.ExternalSha256EcdsaSignature" },
    { "Signature.SHA384withECDSA", "signatures.ecdsa.ExternalSha384EcdsaSignature" },
    { "Signature.SHA512withECDSA", "signatures.ecdsa.ExternalSha512EcdsaSignature" },
    { "Signature.RIPEMD160withECDSA", "signatures.ecdsa.ExternalRipeMd160EcdsaSignature" },
    { "Signature.WHIRLPOOLwithECDSA", "signatures.ecdsa.ExternalWhirlpoolEcdsaSignature" },
    { "Signature.MD2withRSA", "signatures.rsa.ExternalMd2RsaSignature" },
    { "Signature.MD5withRSA", "signatures.rsa.ExternalMd5RsaSignature" },
    { "Signature.RIPEMD128withRSA", "signatures.rsa.ExternalRipeMd128RsaSignature" },
    { "Signature.RIPEMD160withRSA", "signatures.rsa.ExternalRipeMd160RsaSignature" },
    { "Signature.RIPEMD256withRSA", "signatures.rsa.ExternalRipeMd256RsaSignature" },
    { "Signature.SHA1withRSA", "signatures.rsa.ExternalSha1RsaSignature" },
    { "Signature.SHA256withRSA", "signatures.rsa.ExternalSha256RsaSignature" },
    { "Signature.SHA384withRSA", "signatures.rsa.ExternalSha384RsaSignature" },
    { "Signature.SHA512withRSA", "signatures.rsa.ExternalSha512RsaSignature" },
    { "Signature.RawRSA", "signatures.rsa.RsaPkcs1Signature" },
    { "Signature.RawRSAX509", "signatures.rsa.RsaSignature" },
    { "Signature.RawRSAIso9796", "signatures.rsa.RsaIso9796Signature" },
    { "Signature.RawRSAX931", "signatures.rsa.RsaX931Signature" },
    { "Signature.SHA1withRSAX931", "signatures.rsa.ExternalSha1RsaX931Signature" },
    { "Signature.RawRSAPSS", "signatures.rsa.RsaPssSignature" },
    { "Signature.RSASSA-PSS", "signatures.rsa.ExternalRsaPssSignature" },
    { "Signature.SHA1withRSAandMGF1", "signatures.rsa.InternalSha1RsaPssSignature" },
    { "Signature.SHA1withRSAandMGF1", "signatures.rsa.ExternalSha1RsaPssSignature" },
    { "Signature.SHA256withRSAandMGF1", "signatures.rsa.InternalSha256RsaPssSignature" },
    { "Signature.SHA256withRSAandMGF1", "signatures.rsa.ExternalSha256RsaPssSignature" },
    { "Signature.SHA384withRSAandMGF1", "signatures.rsa.InternalSha384RsaPssSignature" },
    { "Signature.SHA384withRSAandMGF1", "signatures.rsa.ExternalSha384RsaPssSignature" },
    { "Signature.SHA512withRSAandMGF1", "signatures.rsa.InternalSha512RsaPssSignature" },
    { "Signature.SHA512withRSAandMGF1", "signatures.rsa.ExternalSha512RsaPssSignature" },
    { "Cipher.RSA", "ciphers.RsaCipher" },
  };

  /**
   * Whether engines hand keys that are not keys of this provider to the delegate provider.
   */
  protected static boolean enableSoftwareDelegation;

  /**
   * The key handler of all cipher engines.
   */
  protected static KeyHandler globalKeyHandler = new KeyHandler();

  /**
   * The delegate provider of engines that have no token yet.
   */
  protected static DelegateProvider globalDelegateProvider =
    new DelegateProvider(new BouncyCastleProvider());

  /**
   * The token manager of this provider's token.
   */
  protected TokenManager tokenManager;

  /**
   * Creates a provider on the given token and registers the engines that the token supports.
   *
   * @param token the token.
   * @param userPin the user PIN to log in with when a key needs it, or null.
   */
  public IAIKPkcs11(Token token, char[] userPin)
  {
    super("PKCS11", "1.0", "JCA provider whose engines work on a PKCS#11 token");
    this.tokenManager = new TokenManager(this, token, userPin);
    String packageName = IAIKPkcs11.class.getPackage().getName();
    for (String[] engine : ENGINES) {
      String className = packageName + "." + engine[1];
      if (!containsKey(engine[0]) && isSupported(className)) {
        put(engine[0], className);
      }
    }
  }

  /**
   * @return true if the token supports the engine of the given class.
   */
  protected boolean isSupported(String className)
  {
    try {
      PKCS11EngineClass engine = (PKCS11EngineClass) Class.forName(className)
        .getDeclaredConstructor().newInstance();
      return engine.isSupportedBy(tokenManager);
    }
    catch (ReflectiveOperationException ex) {
      throw new IAIKPkcs11Exception("Cannot create engine " + className + ": " + ex);
    }
  }

  public TokenManager getTokenManager()
  {
    return tokenManager;
  }

  /**
   * @return the delegate provider of this provider's engines.
   */
  public DelegateProvider getDelegateProvider()
  {
    return globalDelegateProvider;
  }

  public static DelegateProvider getGlobalDelegateProvider()
  {
    return globalDelegateProvider;
  }

  public static boolean isEnableSoftwareDelegation()
  {
    return enableSoftwareDelegation;
  }

  public static void setEnableSoftwareDelegation(boolean enable)
  {
    enableSoftwareDelegation = enable;
  }

  public static KeyHandler getGlobalKeyHandler()
  {
    return globalKeyHandler;
  }

  public static void setGlobalKeyHandler(KeyHandler keyHandler)
  {
    globalKeyHandler = keyHandler;
  }
}
