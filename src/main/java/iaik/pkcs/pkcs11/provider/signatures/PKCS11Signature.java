package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

/**
 * The base class of the signature engines. With a key of this provider it signs or verifies on
 * the key's token, in several parts; with any other key it uses the software engine of the
 * delegate provider if software delegation is enabled.
 */
public abstract class PKCS11Signature extends SignatureSpi implements PKCS11EngineClass {

  /**
   * Whether getAlgorithmName gives the name with the digest, as the software engine is asked for
   * by it. Set when the software engine is asked for.
   */
  protected Boolean appendWithName;

  protected TokenManager tokenManager;

  protected IAIKPKCS11Key pkcs11Key;

  protected Session session;

  /**
   * True to sign, false to verify.
   */
  protected boolean signing;

  /**
   * Whether the token operation is initialized; it is started again after each sign or verify.
   */
  protected boolean operationInitialized;

  protected boolean useDelegate;

  protected Signature delegateSignature;

  /**
   * The spec last given to engineSetParameter, which is set on the software engine when it is made.
   */
  protected AlgorithmParameterSpec delegateParameterSpec;

  /**
   * @return the token mechanism of this engine.
   */
  protected abstract Mechanism getMechanism();

  /**
   * @return the algorithm name by which the software engine is asked for.
   */
  protected abstract String getAlgorithmName();

  public boolean isSupportedBy(TokenManager requester) {
    MechanismInfo signInfo = new MechanismInfo();
    signInfo.setSign(true);
    MechanismInfo verifyInfo = new MechanismInfo();
    verifyInfo.setVerify(true);
    try {
      return requester.isMechanismFeatureSupported(new Mechanism[] { getMechanism() },
          new MechanismInfo[][] { { signInfo, verifyInfo } });
    } catch (TokenException ex) {
      return false;
    }
  }

  /**
   * Sets the parameters of the mechanism. This engine takes none.
   */
  protected void setParameterSpec(AlgorithmParameterSpec parameterSpec)
      throws InvalidAlgorithmParameterException {
    throw new InvalidAlgorithmParameterException("This signature takes no parameters.");
  }

  protected void engineSetParameter(AlgorithmParameterSpec parameterSpec)
      throws InvalidAlgorithmParameterException {
    setParameterSpec(parameterSpec);
    delegateParameterSpec = parameterSpec;
  }

  /**
   * @deprecated use {@link #engineSetParameter(AlgorithmParameterSpec)}.
   */
  protected void engineSetParameter(String param, Object value) {
    throw new InvalidParameterException("Use engineSetParameter(AlgorithmParameterSpec).");
  }

  /**
   * @deprecated no parameters can be read.
   */
  protected Object engineGetParameter(String param) {
    throw new InvalidParameterException("No parameters can be read.");
  }

  protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
    init(privateKey, true);
  }

  protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
    init(publicKey, false);
  }

  protected void init(Key key, boolean signing) throws InvalidKeyException {
    releaseSession();
    this.signing = signing;
    if (key instanceof IAIKPKCS11Key) {
      this.useDelegate = false;
      this.pkcs11Key = (IAIKPKCS11Key) key;
      this.tokenManager = pkcs11Key.getTokenManager();
      try {
        initOperation();
      } catch (TokenException ex) {
        releaseSession();
        throw new InvalidKeyException("Error initializing the PKCS#11 signature: " + ex);
      }
    } else if (IAIKPkcs11.isEnableSoftwareDelegation()) {
      appendWithName = Boolean.TRUE;
      delegateSignature = getDelegateProvider().getSignature(getAlgorithmName());
      if (delegateSignature == null) {
        throw new InvalidKeyException("Could not get delegate signature engine for " +
            getAlgorithmName());
      }
      if (delegateParameterSpec != null) {
        try {
          delegateSignature.setParameter(delegateParameterSpec);
        } catch (InvalidAlgorithmParameterException ex) {
          throw new InvalidKeyException("The delegate signature engine does not take the parameters: " + ex);
        }
      }
      if (signing) {
        delegateSignature.initSign((PrivateKey) key);
      } else {
        delegateSignature.initVerify((PublicKey) key);
      }
      this.useDelegate = true;
    } else {
      throw new InvalidKeyException("The current key is not a key of this provider, but software delegation is disabled.");
    }
  }

  /**
   * Gets a session, logs the user in if needed, and initializes the token operation.
   */
  protected void initOperation() throws TokenException {
    session = tokenManager.getSession(false);
    tokenManager.makeAuthorizedSession(session, null);
    if (signing) {
      session.signInit(getMechanism(), pkcs11Key.getKeyObject());
    } else {
      session.verifyInit(getMechanism(), pkcs11Key.getKeyObject());
    }
    operationInitialized = true;
  }

  /**
   * Gives the session back: closes it while an operation is still open, else keeps it for reuse.
   */
  protected void releaseSession() {
    if (session != null) {
      if (operationInitialized) {
        tokenManager.closeSession(session);
      } else {
        tokenManager.disposeSession(session);
      }
      session = null;
      operationInitialized = false;
    }
  }

  protected void engineUpdate(byte b) throws SignatureException {
    engineUpdate(new byte[] { b }, 0, 1);
  }

  protected void engineUpdate(byte[] data, int offset, int length) throws SignatureException {
    if (useDelegate) {
      delegateSignature.update(data, offset, length);
      return;
    }
    try {
      if (!operationInitialized) {
        initOperation();
      }
      updateToken(data, offset, length);
    } catch (TokenException ex) {
      releaseSession();
      throw new SignatureException("Error updating the PKCS#11 signature: " + ex);
    }
  }

  protected byte[] engineSign() throws SignatureException {
    if (useDelegate) {
      return delegateSignature.sign();
    }
    try {
      if (!operationInitialized) {
        initOperation();
      }
      byte[] signature = signToken();
      operationInitialized = false;
      return signature;
    } catch (TokenException | IAIKPkcs11Exception ex) {
      throw new SignatureException("Error signing on the token: " + ex);
    } finally {
      releaseSession();
    }
  }

  /**
   * @return false if the token finds the signature invalid.
   */
  protected boolean engineVerify(byte[] signature) throws SignatureException {
    if (useDelegate) {
      return delegateSignature.verify(signature);
    }
    try {
      if (!operationInitialized) {
        initOperation();
      }
      boolean valid = verifyToken(signature);
      operationInitialized = false;
      return valid;
    } catch (TokenException | IAIKPkcs11Exception | IllegalArgumentException ex) {
      throw new SignatureException("Error verifying on the token: " + ex);
    } finally {
      releaseSession();
    }
  }

  protected void updateToken(byte[] data, int offset, int length) throws TokenException {
    byte[] part = Arrays.copyOfRange(data, offset, offset + length);
    if (signing) {
      session.signUpdate(part);
    } else {
      session.verifyUpdate(part);
    }
  }

  protected byte[] signToken() throws TokenException {
    return session.signFinal();
  }

  protected boolean verifyToken(byte[] signature) throws TokenException {
    try {
      session.verifyFinal(signature);
      return true;
    } catch (TokenException ex) {
      if (isSignatureInvalid(ex)) {
        return false;
      }
      throw ex;
    }
  }

  /**
   * @return true if the error is the token's answer that a signature does not verify.
   */
  protected static boolean isSignatureInvalid(TokenException ex) {
    return (ex instanceof PKCS11Exception) &&
        (((PKCS11Exception) ex).getErrorCode() == PKCS11Constants.CKR_SIGNATURE_INVALID);
  }

  /**
   * @return the delegate provider of the key's token, or the global one before a token is known.
   */
  protected DelegateProvider getDelegateProvider() {
    if (tokenManager != null) {
      return tokenManager.getProvider().getDelegateProvider();
    }
    return IAIKPkcs11.getGlobalDelegateProvider();
  }
}
