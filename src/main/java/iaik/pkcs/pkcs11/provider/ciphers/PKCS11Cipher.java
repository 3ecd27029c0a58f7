package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.lang.reflect.Method;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * The abstract base class for all concrete PKCS#11 cipher mechanisms
 * in this provider.
 */
public abstract class PKCS11Cipher
  extends CipherSpi
  implements PKCS11EngineClass
{

  /**
   * Byte array containing one 0x00 byte.
   */
  protected final static byte[] ZERO = new byte[] { 0x00 };

  /**
   * Session to the token that corresponds to the PKCS11 key that must not be null
   * when this cipher is used.
   */
  protected Session session;

  /**
   * The token manager to use for the token.
   */
  protected TokenManager tokenManager;

  /**
   * The <CODE>PKCS11Key</CODE> holding the key to use with this cipher.
   */
  protected IAIKPKCS11Key pkcs11Key;

  /**
   * The key object to use.
   */
  protected Key keyObject;

  /**
   * The operation mode of this engine.
   */
  protected int operationMode;

  /**
   * The mechanism to use with this engine.
   */
  protected Mechanism mechanism = createMechanism();

  /**
   * Flag indicating whether this engine is initialized correctly
   * and ready for cipher operation.
   */
  protected boolean initialized;

  /**
   * Flag indicating whether PKCS11 cipher's operation is initialized.
   * This flag is set false after a cipher operation is finished.
   * It is then automatically reinitialized when the next operation is called.
   */
  protected boolean operationInitialized;

  /**
   * Indicates whether update has been called after initialization.
   */
  protected boolean updated;

  /**
   * Indicates whether to delegate operations to the delegate provider.
   */
  protected boolean useDelegate;

  /**
   * When a key that is not a PKCS#11 token key is used, this delegate cipher
   * object is used to perform the operations in software.
   */
  protected Cipher delegateCipher;

  /**
   * Name of the mode. May be null if no special mode is selected.
   */
  protected String modeName;

  /**
   * Name of the padding. May be null if no special padding is selected.
   */
  protected String paddingName;

  /**
   * The parameters to use. May be null.
   */
  protected AlgorithmParameters parameters;

  /**
   * Flag indicating whether the mode has been set explicitly.
   */
  protected boolean modeSet;

  /**
   * Flag indicating whether the padding has been set explicitly.
   */
  protected boolean paddingSet;

  /**
   * The mechanisms this engine requires.
   *
   * This field is set by {@link #getMechanisms()}.
   */
  protected Mechanism[] mechanisms;

  /**
   * The required mechanism features; set by {@link #getMechanismInfos()}.
   */
  protected MechanismInfo[][] mechanismInfos;

  /**
   * The template to use to unwrap the key with the unwrapKey method.
   */
  protected Key keyTemplate;

  /**
   * PKCS#11 specific parameters or <tt>null</tt>, if none are specified.
   */
  protected PKCS11Spec pkcs11Spec;


  /**
   * Constructs a <CODE>PKCS11Cipher</CODE>.
   */
  protected PKCS11Cipher ()
  {
  }

  /**
   * Gets the by the engine used mechanisms.
   * Here just one mechanism is used.
   * Derived classes may override this method for more complex operations.
   *
   * This method just calls {@link #getCipherMechanism()} on a clone of
   * which the parameters are set to null.
   *
   * @return  The array with the mechanisms to be used.
   */
  protected Mechanism[] getMechanisms ()
  {
    if (this.mechanisms == null) {
      // The mechanism is cloned so that clearing its parameters does not touch the one returned by
      // getCipherMechanism. The array is cached on the first call and never rebuilt when mode or
      // padding change later.
      Mechanism mechanism = (Mechanism)getCipherMechanism().clone();
      // only the mechanism type is checked, so no parameters are kept
      mechanism.setParameters(null);
      this.mechanisms = new Mechanism[] { mechanism };
    }
    return this.mechanisms;
  }

  /**
   * Gets the infos for the mechanisms that are required.
   * Derived classes may override this method and construct a similar
   * object.
   * <P>
   * The default implementation returns encrypt, decrypt, wrap and unwrap
   * set to true.
   *
   * @return  The array with the mechanism infos to be used.
   */
  protected MechanismInfo[][] getMechanismInfos()
  {
    // Built once. The single row holds the four features checked for the single mechanism returned
    // by getMechanisms.
    if (this.mechanismInfos == null) {
      // encrypt mechanism info
      MechanismInfo encryptMechInfo = new MechanismInfo();
      encryptMechInfo.setEncrypt(true);

      // decrypt mechanism info
      MechanismInfo decryptMechInfo = new MechanismInfo();
      decryptMechInfo.setDecrypt(true);


      // wrap mechanism info
      MechanismInfo wrapMechInfo = new MechanismInfo();
      wrapMechInfo.setWrap(true);

      // unwrap mechanism info
      MechanismInfo unwrapMechInfo = new MechanismInfo();
      unwrapMechInfo.setUnwrap(true);

      this.mechanismInfos = new MechanismInfo[][] {
                        new MechanismInfo[] {
                          encryptMechInfo, decryptMechInfo, wrapMechInfo, unwrapMechInfo
                        }
                };

    }
    return this.mechanismInfos;
  }


  /**
   * Checks if the specified token supports this engine.
   *
   * This method uses {@link #getMechanisms()} and
   * {@link #getMechanismInfos()}.
   *
   * @param   requester The token manager of the token to check.
   * @return  True if the engine is supported else false.
   */
  public boolean isSupportedBy(TokenManager requester)
  {
    boolean isSupported;
    try {
      // A token error while querying the features is reported as "not supported" instead of being
      // propagated.
      isSupported = requester.isMechanismFeatureSupported(getMechanisms(),
        getMechanismInfos());
    }
    catch (TokenException ex) {
      isSupported = false;
    }
    return isSupported;
  }

  /**
   * Checks the key object whether it can be used with this engine.
   * Throws an <CODE>InvalidKeyException</CODE> if it cannot be used.
   *
   * @param keyObject The PKCS#11 key object to check.
   * @throws java.security.InvalidKeyException
   */
  protected abstract void checkKeyObject(Key keyObject) throws InvalidKeyException;


  /**
   * Finishes an encryption or decryption operation.
   *
   * @param input         The input buffer.
   * @param inputOffset   The input offset.
   * @param inputLength   The input length.
   * @param output        The output buffer.
   * @param outputOffset  The output offset.
   * @return  The number of bytes written to the output buffer.
   * @throws BadPaddingException
   * @throws IllegalBlockSizeException
   * @throws ShortBufferException
   */
  protected int engineDoFinal (byte[] input, int inputOffset, int inputLength,
                               byte[] output, int outputOffset)
    throws BadPaddingException, IllegalBlockSizeException,
           ShortBufferException
  {
    int result = 0;

    // The global delegation switch is read on every call. If it is turned off after a software key
    // was used in init, later calls on that engine throw.
    if (useDelegate) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        result = delegateCipher.doFinal(input, inputOffset, inputLength,
          output, outputOffset);
      }
      else {
        throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
      }
    }
    else {
      result = doFinalToBuffer(input, inputOffset, inputLength,
        output, outputOffset);
    }
    return result;
  }

  /**
   * Finishes an encryption or decryption operation into the given result
   * buffer.
   *
   * @param inputBuffer The input buffer.
   * @param inputOffset The input offset.
   * @param inputLength The input length.
   * @param outputBuffer  The output buffer.
   * @param outputOffset  The output offset.
   * @return  The number of bytes written to the output buffer.
   * @throws ShortBufferException if outputBuffer is to small to hold the
   * result.
   */
  protected int doFinalToBuffer (byte[] inputBuffer, int inputOffset,
        int inputLength, byte[] outputBuffer, int outputOffset)
    throws ShortBufferException
  {
    if ((!(this.initialized)) || (this.pkcs11Key == null)) {
      throw new IllegalStateException("Cipher not initialized.");
    }
    if (!(this.operationInitialized)) {
      try {
        initOperation();
      }
      catch (InvalidKeyException ex) {
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher for next cipher operation: " + ex.toString());
      }
      catch (InvalidAlgorithmParameterException ex) {
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher for next cipher operation: " + ex.toString());
      }
    }

    byte[] cipherResult = doFinalBytes(inputBuffer, inputOffset,
      inputLength);

    // With a null output buffer the result is computed but not copied, and its length is still
    // returned.
    if ((cipherResult != null) && (outputBuffer != null)) {
      // This check runs after doFinalBytes has already finished the token operation and released
      // the session. A buffer that is too small therefore does not leave the operation open for a
      // retry.
      if ((outputBuffer.length - outputOffset) < cipherResult.length) {
        throw new ShortBufferException("Output is " + cipherResult.length +
          "bytes long." + "The given buffer has only place for " +
          (outputBuffer.length - outputOffset) + "bytes.");
      }

      // copy the resulting cipher to the outputBuffer
      System.arraycopy(cipherResult, 0, outputBuffer, outputOffset,
        cipherResult.length);
    }

    if (null != cipherResult) {
      return cipherResult.length;
    }
    else {
      return 0;
    }
  }

  /**
   * Finishes an encryption or decryption operation and return a byte array
   * holding the result.
   *
   * This method calls either the delegateCipher or
   * {@link #doFinalBytes(byte[], int, int)}.
   *
   * @param inputBuffer The input buffer.
   * @param inputOffset The input offset.
   * @param inputLength The input length.
   * @return  The last block of the cipher operation.
   */
  protected byte[] engineDoFinal (byte[] inputBuffer, int inputOffset,
    int inputLength)
      throws BadPaddingException, IllegalBlockSizeException
  {
      byte[] result = null;

    if (useDelegate) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        if (inputBuffer != null) {
          result = delegateCipher.doFinal(inputBuffer, inputOffset, inputLength);
        }
        else result = delegateCipher.doFinal();
      }
      else {
        throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
      }
    }
    else {
      result = doFinalBytes(inputBuffer, inputOffset, inputLength);
    }
    return result;
  }


  /**
   * Finishes an encryption or decryption operation and return a byte array
   * holding the result.
   *
   * @param inputBuffer The input buffer.
   * @param inputOffset The input offset.
   * @param inputLength The input length.
   * @return  The last block of the cipher operation.
   */
  protected byte[] doFinalBytes (byte[] inputBuffer, int inputOffset,
        int inputLength)
  {
    if ((!(this.initialized)) || (this.pkcs11Key == null)) {
      throw new IllegalStateException("Cipher not initialized.");
    }

    // A null input is allowed here. It means "finish only", and the multi-part path below handles
    // it.
    if (inputBuffer != null) {
      if ((inputOffset + inputLength) > inputBuffer.length) {
        throw new IllegalArgumentException(
          "Arguments must satisfy ((inputOffset + inputLength) <= input.length).");
      }
    }

    // doFinal may come right after a previous doFinal ended the operation, so the operation is
    // started again here before any token call.
    if (!(this.operationInitialized)) {
      try {
        initOperation();
      }
      catch (InvalidKeyException ex) {
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher for next cipher operation: " + ex.toString());
      }
      catch (InvalidAlgorithmParameterException ex) {
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher for next cipher operation: " + ex.toString());
      }
    }

    byte[] done = null;

    // After any update, or with no input, the token's multi-part operation has to be finished with
    // encryptFinal or decryptFinal. Otherwise the whole range goes through one single-part encrypt
    // or decrypt call.
    if ((updated) || (inputBuffer == null)) {

      byte[] edata = null;
      try {
        byte[] partial = null;
        if (inputBuffer != null) {
          partial = updateBytes(inputBuffer, inputOffset, inputLength);
        }

        if (operationMode == Cipher.ENCRYPT_MODE) {
          edata = session.encryptFinal();
        }
        else if (operationMode == Cipher.DECRYPT_MODE) {
          edata = session.decryptFinal();
        }
        else {
          throw new UnsupportedOperationException(
            "Method only supported in state encrypt or decrypt.");
        }

        // Bytes from the last update come before the final bytes. For example, 16 partial bytes
        // and 8 final bytes give a 24-byte result. A null part is simply left out.
        if (inputBuffer != null && partial != null) {
          if (edata != null) {
            done = new byte[partial.length + edata.length];

            // copy from partial to done
            System.arraycopy(partial, 0, done, 0, partial.length);
            // copy from edata to done
            System.arraycopy(edata, 0, done, partial.length, edata.length);
          }
          else {
            done = partial;
          }
        }
        else {
          done = edata;
        }
        // The flag is cleared before the finally block runs, so releaseSession disposes the
        // session. If the token call throws, the flag is still true and the session is closed
        // instead.
        this.operationInitialized = false;
      }
      catch (TokenException ex) {
        throw new IAIKPkcs11Exception("Error finalizing cipher: " + ex);
      }
      finally {
        releaseSession();
      }
    }
    else {
      // single-part operation on the requested range of the input
      byte[] data;
      // This avoids a copy when the requested range is the whole buffer, and otherwise copies
      // exactly inputLength bytes.
      if ((inputOffset == 0) && (inputLength == inputBuffer.length)) {
        data = inputBuffer;
      }
      else {
        data = new byte[inputLength];
        System.arraycopy(inputBuffer, inputOffset, data, 0, inputLength);
      }
      try {
        if (operationMode == Cipher.ENCRYPT_MODE) {
          done = session.encrypt(data);
        }
        else if (operationMode == Cipher.DECRYPT_MODE) {
          done = session.decrypt(data);
        }
        else {
          throw new UnsupportedOperationException(
            "Method only supported in state encrypt or decrypt.");
        }
        this.operationInitialized = false;
      }
      catch (TokenException ex) {
        throw new IAIKPkcs11Exception("Error calculating cipher: " + ex);
      }
      finally {
        releaseSession();
      }
    }

    return done;
  }


  /**
   * Gets the block size of this engine.
   * Calls either the delegateCipher or {@link #getDefaultBlockSize()}.
   *
   * @return  The block size of this engine.
   */
  protected int engineGetBlockSize ()
  {
    int blockSize = 0;

    if (useDelegate) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        blockSize = delegateCipher.getBlockSize();
      }
      else {
        throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
      }
    }
    else {
      blockSize = getDefaultBlockSize();
    }
    return blockSize;
  }

  /**
   * Gets the block size of this engine.
   * Derived classes that have a special block size should override this.
   *
   * @return  The block size of this engine.
   */
  protected int getDefaultBlockSize()
  {
    // -1 means the block size is unknown. Subclasses for block ciphers override this.
    return -1;
  }


  /**
   * Gets the initialization vector.
   * Calls either the delegateCipher or {@link #getDefaultIV()}.
   *
   * @return  The initialization vector or null.
   */
  protected byte[] engineGetIV ()
  {
        byte[] result = null;

        if (useDelegate) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        result = delegateCipher.getIV();
      }
      else {
        throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
      }
    }
    else {
      result = getDefaultIV();
    }
    return result;
  }

  /**
   * The default implementation of {@link #engineGetIV()}.
   * @return the IV or null.
   */
  protected byte[] getDefaultIV()
  {
    return null;
  }

  /**
   * Gets the key size for the key object.
   *
   * @param key the key object
   * @return  The length of the key, that is the number of bits in it.
   * @throws InvalidKeyException
   */
  protected int engineGetKeySize (java.security.Key key)
    throws InvalidKeyException
  {
    if (key instanceof IAIKPKCS11Key) {
      // Token keys use getKeySize, which returns -1 unless a subclass overrides it.
      return getKeySize(key);
    }
    else if (key instanceof SecretKey) {
      byte[] keyValue = key.getEncoded();
      if (keyValue == null) {
        throw new InvalidKeyException(
          "Cannot determine size of software secret " +
          "key. Key encoding is null.");
      }
      // Bytes are converted to bits. For example, a 16-byte encoded key gives 128.
      return keyValue.length << 3;
    }
    else {
      throw new InvalidKeyException("Cannot determine size of software key.");
    }
  }

  /**
   * Gets the key size for this key.
   * Derived classes that have a special kind of key should override this.
   *
   * @param key the key object.
   * @return  The length of the key, that is the number of bits in it.
   */
  protected int getKeySize(java.security.Key key)
  {
    return -1;
  }

  /**
   * Gets the output size for this engine to process a message
   * of the given input length.
   *
   * @param inputLength The input length
   * @return  The output length.
   */
  protected int engineGetOutputSize (int inputLength)
  {
    int outputSize = 0;

    if (useDelegate) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        outputSize = delegateCipher.getOutputSize(inputLength);
      }
      else {
        throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
      }
    }
    else {
      outputSize = getOutputSizeFor(inputLength);
    }
    return outputSize;
  }

  /**
   * Gets the output size for this engine to process a message
   * of the given input size.
   * Derived classes that override this method should keep attention
   * to the operationMode.
   *
   * @param inputLength The input length
   * @return  The output length.
   */
  protected int getOutputSizeFor(int inputLength)
  {
    // -1 means the output size is unknown to this base class.
    return -1;
  }

  /**
   * Gets the algorithm parameters used by this engine.
   *
   * @return  The algorithm parameters or null if none is used.
   */
  protected AlgorithmParameters engineGetParameters ()
  {
    AlgorithmParameters result = null;

    if (useDelegate) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        result = delegateCipher.getParameters();
      }
      else {
        throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
      }
    }
    else {
      result = getDefaultParameters();
    }
    return result;
  }

  /**
   * Gets the default parameter.
   * Derived classes that override this method should keep attention
   * to the operationMode.
   * @return the parameter.
   */
  protected AlgorithmParameters getDefaultParameters()
  {
    return parameters;
  }


  /**
   * Initializes the engine with the specified key.
   *
   * @param operationMode     The operation mode.
   * @param key               The key to use.
   * @param secureRandom      The random number generator.
   * @throws java.security.InvalidKeyException
   */
  protected void engineInit (int operationMode, java.security.Key key,
    SecureRandom secureRandom)
      throws InvalidKeyException
  {
    // The global key handler may replace the key. The replaced key alone decides between the token
    // path and software delegation.
    key = IAIKPkcs11.getGlobalKeyHandler().handleCipherKey(getAlgorithmName(), operationMode, key);

    if (key instanceof IAIKPKCS11Key) {
      initKey(operationMode, key, secureRandom);
      this.useDelegate = false;
    }
    else {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        if (delegateCipher == null) initDelegate();
        delegateCipher.init(operationMode, key, secureRandom);
        this.useDelegate = true;
      }
      else {
        throw new InvalidKeyException("The current key is not a key of this provider, but software delegation is disabled.");
      }
    }
  }

  /**
   * Initializes the engine with the specified key.
   *
   * @param operationMode     The operation mode.
   * @param key               The key to use.
   * @param secureRandom      The random number generator.
   * @throws java.security.InvalidKeyException
   */
  protected void initKey (int operationMode, java.security.Key key, SecureRandom secureRandom)
    throws InvalidKeyException
  {
    try {
      initKey(operationMode, key, (AlgorithmParameterSpec)null, secureRandom);
    }
    catch (InvalidAlgorithmParameterException ex) {
      // The no-parameter path passes a null spec, so a parameter error is reported as an unchecked
      // provider exception.
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }

  protected void initDelegate()
  {
    DelegateProvider delegateProvider = getDelegateProvider();
    String transformation = getTransformation();
    delegateCipher = delegateProvider.getCipher(transformation);
    // The delegate provider may have no engine for the transformation. This is reported as an
    // unchecked provider exception, not InvalidKeyException.
    if (delegateCipher == null) {
      throw new IAIKPkcs11Exception("Could not get delegate cipher engine for " +
        transformation);
    }
  }

  /**
   * @return the algorithm name of this cipher (without mode and padding).
   */
  protected abstract String getAlgorithmName();

  protected String getTransformation()
  {
    String algorithmName = getAlgorithmName();
    String transformation;
    // Mode and padding are used only when both are set. A mode without a padding gives the bare
    // algorithm name. For example, "AES", "CBC" and "PKCS5Padding" give "AES/CBC/PKCS5Padding",
    // with capacity 3 + 3 + 12 + 2 = 20.
    if ((modeName != null) && (paddingName != null)) {
      // build algorithm
      StringBuffer algBuffer = new StringBuffer(algorithmName.length() +
        modeName.length() + paddingName.length() + 2 /* two slashes */);
      algBuffer.append(algorithmName);
      algBuffer.append('/');
      algBuffer.append(modeName);
      algBuffer.append('/');
      algBuffer.append(paddingName);
      transformation = algBuffer.toString();
    }
    else {
      transformation = algorithmName;
    }
    return transformation;
  }

  /**
   * Initializes the engine with the specified key.
   *
   * @param operationMode     The operation mode.
   * @param key               The key to use.
   * @param parameters        The parameters.
   * @param secureRandom      The random number generator.
   * @throws InvalidAlgorithmParameterException
   *      If the algorithm parameters are not matching the
   *      algorithm.
   * @throws InvalidKeyException
   */
  protected void engineInit (int operationMode, java.security.Key key,
        AlgorithmParameters parameters, SecureRandom secureRandom)
    throws InvalidAlgorithmParameterException, InvalidKeyException
  {
    key = IAIKPkcs11.getGlobalKeyHandler().handleCipherKey(getAlgorithmName(), operationMode, key);

    if (key instanceof IAIKPKCS11Key) {
      initKey(operationMode, key, parameters, secureRandom);
      this.useDelegate = false;
    }
    else {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        if (delegateCipher == null) initDelegate();
        delegateCipher.init(operationMode, key, parameters, secureRandom);
        this.useDelegate = true;
      }
      else {
        throw new InvalidKeyException("The current key is not a key of this provider, but software delegation is disabled.");
      }
    }
  }


  /**
   * Initializes the engine with the specified key.
   * The default implementation does not use the given parameters and
   * initializes the key without a parameter spec.
   *
   * @param operationMode     The operation mode.
   * @param key               The key to use.
   * @param parameters        The parameters.
   * @param secureRandom      The random number generator.
   * @throws InvalidAlgorithmParameterException
   * @throws InvalidKeyException
   */
  protected void initKey (int operationMode, java.security.Key key,
        AlgorithmParameters parameters, SecureRandom secureRandom)
      throws InvalidAlgorithmParameterException, InvalidKeyException
  {
    // The given AlgorithmParameters are not passed on. Subclasses that need them override this
    // method.
    initKey(operationMode, key, (AlgorithmParameterSpec)null, secureRandom);
  }


  /**
   * Initializes the engine with the specified key.
   *
   * @param operationMode     The operation mode.
   * @param key               The key to use.
   * @param parameterSpec     The parameters.
   * @param secureRandom      The random number generator.
   * @throws InvalidAlgorithmParameterException
   *      If the algorithm parameters are not matching the
   *      algorithm.
   * @throws InvalidKeyException
   */
  protected void engineInit (int operationMode, java.security.Key key,
        AlgorithmParameterSpec parameterSpec, SecureRandom secureRandom)
    throws InvalidAlgorithmParameterException, InvalidKeyException
  {
    key = IAIKPkcs11.getGlobalKeyHandler().handleCipherKey(getAlgorithmName(), operationMode, key);

    if (key instanceof IAIKPKCS11Key) {
      initKey(operationMode, key, parameterSpec, secureRandom);
      this.useDelegate = false;
    }
    else {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        // Unlike the other two engineInit variants, this one sets the flag before the delegate is
        // created and initialized.
        this.useDelegate = true;
        if (delegateCipher == null) initDelegate();
        delegateCipher.init(operationMode, key, parameterSpec, secureRandom);
      }
      else {
        throw new InvalidKeyException("The current key is not a key of this provider, but software delegation is disabled.");
      }
    }
  }

  /**
   * Initializes the engine with the specified key and initializes
   * the PKCS#11 operation via {@link #finishInit()}.
   *
   * @param operationMode     The operation mode.
   * @param key               The key to use.
   * @param parameterSpec     The parameters.
   * @param secureRandom      The random number generator.
   * @throws InvalidAlgorithmParameterException
   *      If the algorithm parameters are not matching the
   *      algorithm.
   * @throws InvalidKeyException
   */
  protected void initKey (int operationMode, java.security.Key key,
        AlgorithmParameterSpec parameterSpec, SecureRandom secureRandom)
    throws InvalidAlgorithmParameterException, InvalidKeyException
  {
    // Only the four javax.crypto.Cipher modes are accepted. An invalid mode is rejected before any
    // field of the engine changes.
    if ((operationMode != Cipher.ENCRYPT_MODE) && (operationMode != Cipher.DECRYPT_MODE) &&
       (operationMode != Cipher.UNWRAP_MODE) && (operationMode != Cipher.WRAP_MODE)) {
      throw new IAIKPkcs11Exception("Unknown operation mode: " + operationMode);
    }

    // The mechanism is fetched again at every init, so it reflects the mode and padding set since
    // the last init. It is null when that combination has no mechanism.
    this.mechanism = getCipherMechanism();
    if (mechanism == null) {
      throw new IAIKPkcs11Exception("This cipher object has not been initialized correctly.");
    }

    this.operationMode = operationMode;
    this.pkcs11Key = (IAIKPKCS11Key) key;
    this.pkcs11Spec = (parameterSpec instanceof PKCS11Spec) ? (PKCS11Spec) parameterSpec : null;


    // pkcs11Key is already replaced at this point, but keyObject is only assigned once
    // checkKeyObject has accepted the key.
    Key keyObject = this.pkcs11Key.getKeyObject();
    checkKeyObject(keyObject);
    this.keyObject = keyObject;

    // A session kept from an earlier init still runs that init's operation, so it is let go first.
    if (this.session != null) {
      releaseSession();
    }

    // This opens the session and initializes the token operation. The engine counts as initialized
    // only if that succeeds.
    finishInit();
  }


  /**
   * Ensures that there is a valid session.
   */
  protected void ensureSession()
  {
    try {
      // The token manager is taken from the current key each time, so it follows a key change made
      // by a re-init.
      this.tokenManager = this.pkcs11Key.getTokenManager();

      // get a session, if not already got
      if (this.session == null) {
        // An existing session is reused. The flag passed to getSession is true only in unwrap
        // mode.
        this.session = this.tokenManager.getSession(operationMode == Cipher.UNWRAP_MODE);
      }

      // make the session authorized if needed
      this.tokenManager.makeAuthorizedSession(this.session, null);

    }
    catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }


  /**
   * Initializes PKCS11 cipher's operation and sets
   * <CODE>operationInitialized</CODE> to true (if no exception occurs).
   *
   * @throws InvalidKeyException if initialization fails.
   * @throws InvalidAlgorithmParameterException
   */
  protected void initOperation()
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    ensureSession();

    // now initialize the PKCS11 operation
    try {
      // Encrypt and decrypt start the token operation here. Wrap starts nothing, and unwrap at
      // most logs the user in. Their token calls are made later in wrapInternal and
      // unwrapInternal.
      if (this.operationMode == Cipher.DECRYPT_MODE) {
        session.decryptInit(this.mechanism, this.pkcs11Key.getKeyObject());
      }
      else if (this.operationMode == Cipher.ENCRYPT_MODE) {
        session.encryptInit(this.mechanism, this.pkcs11Key.getKeyObject());
      }
      else if (this.operationMode == Cipher.UNWRAP_MODE) {
        // log in as user if the PKCS#11 spec asks for the user role
        if ((pkcs11Spec != null) && pkcs11Spec.isUseUserRole()) {
          // The user PIN from the PKCS#11 spec is used only for unwrapping, and only when the spec
          // asks for the user role.
          tokenManager.loginUser(pkcs11Spec.getPin());
        }
      }
      else if (this.operationMode == Cipher.WRAP_MODE) {
        // nothing to initialize for wrapping
      }
    }
    catch (TokenException ex) {
      throw new InvalidKeyException("Error initializing the PKCS#11 cipher: " +
        ex.toString());
    }

    // A freshly started operation has seen no update yet, so the next doFinal can use the
    // single-part path.
    this.updated = false;
    this.operationInitialized = true;
  }

  /**
   * Releases the session used by this operation
   * and sets <CODE>operationInitialized</CODE> to false.
   */
  protected void releaseSession()
  {
    // The flag chooses how the session is let go. While an operation is still open, such as after
    // a failed token call, the session is closed. After a finished operation, which has already
    // cleared the flag, it is disposed. Both branches leave the session null and the flag false.
    if (operationInitialized) {
      operationInitialized = false;
      tokenManager.closeSession(session);
      this.session = null;
    }
    else {
      operationInitialized = false;
      tokenManager.disposeSession(session);
      session = null;
    }
  }

  /**
   * Called by the initialization methods that initializes
   * the key and all other variables when set to initialized.
   */
  protected void finishInit()
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    initOperation();
    // Set only after initOperation returns, so a failed init leaves the flag at its previous
    // value.
    this.initialized = true;
  }


  /**
   * Sets the mode of operation.
   *
   * @param mode The wanted mode.
   * @throws java.security.NoSuchAlgorithmException
   */
  protected void engineSetMode (String mode)
    throws NoSuchAlgorithmException
  {
    // Only the name is recorded. The mechanism is chosen later by getCipherMechanism, and padding
    // is checked against the mode at the time it is set.
    if (isModeSupported(mode)) {
      this.modeName = mode;
      this.modeSet = true;
    }
    else {
      throw new NoSuchAlgorithmException("Mode not supported: " + mode);
    }
  }

  /**
   * Check whether mode is supported.
   *
   * @param mode The wanted mode.
   * @return true iff the mode is supported.
   */
  protected abstract boolean isModeSupported(String mode);

  /**
   * Sets the padding.
   * This method also checks whether a mechanism exists for the padding
   * and the current mode.
   *
   * @param padding The wanted padding.
   * @throws javax.crypto.NoSuchPaddingException
   */
  protected void engineSetPadding (String padding)
    throws NoSuchPaddingException
  {
    if (isPaddingSupported(padding)) {
      // The padding is stored before the mechanism check. A failing check still leaves paddingName
      // and paddingSet changed.
      this.paddingName = padding;
      this.paddingSet = true;
      // check immediately if the given mechanism is ok
      if (getCipherMechanism() == null) {
        throw new NoSuchPaddingException("Padding not supported with this mode: " +
          modeName + "/" + padding);
      }
    }
    else {
      throw new NoSuchPaddingException("Padding not supported: " + padding);
    }
  }


  /**
   * Check whether padding is supported.
   *
   * @param padding The wanted padding.
   * @return true iff the padding is supported.
   */
  protected abstract boolean isPaddingSupported(String padding);


  /**
   * Processes some bytes of data and returns the result.
   *
   * This method calls either the delegateCipher or
   * {@link #updateBytes(byte[], int, int)}.
   *
   * @param inputBuffer     The input buffer.
   * @param inputOffset     The input offset.
   * @param inputLength     The input length.
   * @return  The current result.
   */
  protected byte[] engineUpdate (byte[] inputBuffer, int inputOffset,
    int inputLength)
  {
    byte[] result = null;
    if (useDelegate) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        result = delegateCipher.update(inputBuffer, inputOffset, inputLength);
      }
      else {
        throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
      }
    }
    else {
      result = updateBytes(inputBuffer, inputOffset, inputLength);
    }
    return result;
  }

  /**
   * Processes some bytes of data and returns the result.
   *
   * @param data            The input bytes.
   * @param offset          The input offset.
   * @param length          The input length.
   * @return  The current result.
   */
  protected byte[] updateBytes (byte[] data, int offset, int length)
  {
    if ((initialized == false) || (this.pkcs11Key == null)) {
      throw new IllegalStateException("Cipher not initialized.");
    }

    // The token operation is restarted lazily, because every final and every wrap or unwrap ends
    // it. Unlike in doFinalBytes, a failed restart here also releases the session.
    if (!(this.operationInitialized)) {
      try {
        initOperation();
      }
      catch (InvalidKeyException ex) {
        releaseSession();
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher for next cipher operation: " + ex.toString());
      }
      catch (InvalidAlgorithmParameterException ex) {
        releaseSession();
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher for next cipher operation: " + ex.toString());
      }
    }

    if (data == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }
    // Only the upper bound is checked. For example, offset 4 and length 12 need a buffer of at
    // least 16 bytes.
    if ((offset + length) > data.length) {
      throw new IllegalArgumentException("Arguments must satisfy ((offset + length) <= data.length).");
    }

    // copy the requested range of the input if needed
    byte[] processed = null;
    // Only a sub-range is copied. A range that covers the whole buffer is passed to the token as
    // it is.
    if ((offset != 0) || (length != data.length)) {
      byte[] temp = new byte[length];
      System.arraycopy(data, offset, temp, 0, length);
      data = temp;
    }

    try {
      if (operationMode == Cipher.ENCRYPT_MODE) {
        processed = session.encryptUpdate(data);
      }
      else if (operationMode == Cipher.DECRYPT_MODE) {
        processed = session.decryptUpdate(data);
      }
      else {
        throw new UnsupportedOperationException(
          "Method only supported in state encrypt or decrypt.");
      }
    }
    catch (TokenException ex) {
      // A failed update releases the session while the flag is still true, so the session is
      // closed and the next call starts a new operation.
      releaseSession();
      throw new IAIKPkcs11Exception("Error updating cipher: " + ex);
    }

    this.updated = true;
    return processed;
  }

  /**
   * Processes some bytes of data and returns the result.
   *
   * <p>Calls either the delegateCipher or
   * {@link #updateToBuffer(byte[], int, int, byte[], int)}.
   *
   * @param inputBuffer     The input buffer.
   * @param inputOffset     The input offset.
   * @param inputLength     The input length.
   * @param outputBuffer    The output buffer.
   * @param outputOffset    The output offset.
   * @return  The number of encoded bytes.
   */
  protected int engineUpdate (byte[] inputBuffer, int inputOffset,
        int inputLength, byte[] outputBuffer, int outputOffset)
    throws ShortBufferException
  {
    int result = 0;
    if (useDelegate) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        result = delegateCipher.update(inputBuffer, inputOffset, inputLength,
          outputBuffer, outputOffset);
      }
      else {
        throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
      }
    }
    else {
      result = updateToBuffer(inputBuffer, inputOffset, inputLength,
        outputBuffer, outputOffset);
    }
    return result;
  }

  /**
   * Update additional authentication data.
   * <p>
   * This is only supported via the delegate cipher, whose
   * <code>updateAAD()</code> method is called by reflection.
   * For keys of this provider, additional authenticated data has to be
   * given by a PKCS11GCMParameterSpec.
   *
   * @param input       the input buffer.
   * @param inputOffset the offset of the data within the input buffer.
   * @param inputLength the len of the data.
   */
  protected void engineUpdateAAD(byte[] input, int inputOffset,
    int inputLength)
  {
    if (useDelegate) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        try {
          // The method is looked up at call time on the delegate's runtime class.
          // getDeclaredMethod finds only methods declared by that exact class, not inherited ones.
          Method updateMethod = delegateCipher.getClass().getDeclaredMethod(
              "updateAAD",
              new Class[] { byte[].class, Integer.TYPE, Integer.TYPE });
          updateMethod.invoke(delegateCipher, new Object[] {input,
          new Integer(inputOffset), new Integer(inputLength) });
        }
        catch (Exception ex) {
          throw new IAIKPkcs11Exception(ex.toString());
        }
      }
      else {
        throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
      }
    }
    else {
      // For token keys, additional authenticated data can only be given through the parameter spec
      // at init time.
      throw new IAIKPkcs11Exception("updateAAD() currently not supported." +
          " Use PKCS11GCMParameterSpec to specify additional authenticated" +
          " data!");
    }
  }

  /**
   * Processes some bytes of data and returns the result via the given
   * result buffer.
   *
   * @param inputBuffer     The input buffer.
   * @param inputOffset     The input offset.
   * @param inputLength     The input length.
   * @param outputBuffer    The output buffer.
   * @param outputOffset    The output offset.
   * @return  The number of encoded bytes.
   * @throws ShortBufferException if the outputBuffer is to small to hold
   * the result.
   */
  protected int updateToBuffer (byte[] inputBuffer, int inputOffset,
        int inputLength, byte[] outputBuffer, int outputOffset)
    throws ShortBufferException
  {
    if ((this.initialized == false) || (this.pkcs11Key == null)) {
      throw new IllegalStateException("Cipher not initialized.");
    }

    // Unlike the final path, an update needs input. updateBytes has already set updated, so
    // setting it again below has no further effect.
    if (inputBuffer == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }
    byte[] result = updateBytes(inputBuffer, inputOffset, inputLength);

    if ((result != null) && (outputBuffer != null)) {
      if ((outputBuffer.length - outputOffset) < result.length) {
        throw new ShortBufferException("Output is " + result.length +
          "bytes long." + "The given buffer has only place for " +
          (outputBuffer.length - outputOffset) + "bytes.");
      }

      // copy the resulting cipher to the outputBuffer
      System.arraycopy(result, 0, outputBuffer, outputOffset, result.length);
    }

    this.updated = true;

    if (null != result) {
      return result.length;
    }
    else {
      return 0;
    }
  }

  /**
   * Unwraps a previously wrapped key.
   *
   * @param  wrappedKey   The key to unwrap.
   * @param  algorithm    The algorithm of the key to unwrap.
   * @param  type         The type of the key to unwrap.
   * @return              The unwrapped key.
   * @throws InvalidKeyException If the given key is invalid for this engine.
   * @throws NoSuchAlgorithmException If the algorithm of the wrapped key
   * could not be found.
   */
  protected java.security.Key engineUnwrap (byte[] wrappedKey, String algorithm, int type)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    java.security.Key result = null;

    if (this.useDelegate) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        result = delegateCipher.unwrap(wrappedKey, algorithm, type);
      }
      else {
        throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
      }
    }
    else {
      result = unwrapInternal(wrappedKey, algorithm, type);
    }
    return result;
  }

  /**
   * Unwraps a previously wrapped key internal via the token.
   *
   * @param  wrappedKey   The key to unwrap.
   * @param  algorithm    The algorithm of the key to unwrap.
   * @param  type         The type of the key to unwrap.
   * @return              The unwrapped key.
   * @throws IllegalStateException If the cipher engine is not intialized
   * correctly.
   * @throws NullPointerException If the wrappedKey is null.
   * @throws UnsupportedOperationException if the operation mode is not unwrap.
   * @throws InvalidKeyException if the given algorithm is incompatible with
   * the PKCS#11 key.
   * @throws NoSuchAlgorithmException if the token does not support the
   * algorithm.
   * @throws IAIKPkcs11Exception A PKCS#11 related error has occured.
   */
  protected java.security.Key unwrapInternal (byte[] wrappedKey, String algorithm,
    int type)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    if ((this.initialized == false) || (this.pkcs11Key == null)) {
      throw new IllegalStateException("Cipher not initialized.");
    }

    if (wrappedKey == null) {
      throw new NullPointerException("Argument \"wrappedKey\" must not be null.");
    }

    // An engine initialized for encrypt, decrypt or wrap cannot unwrap. It has to be initialized
    // again in unwrap mode.
    if (operationMode != Cipher.UNWRAP_MODE) {
      throw new UnsupportedOperationException(
        "Method only supported in state unwrap.");
    }

    if (!(this.operationInitialized)) {
      try {
        initOperation();
      }
      catch (InvalidKeyException ex) {
        releaseSession();
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher for next cipher operation: " + ex.toString());
      }
      catch (InvalidAlgorithmParameterException ex) {
        releaseSession();
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher for next cipher operation: " + ex.toString());
      }
    }

    iaik.pkcs.pkcs11.objects.Object keyTemplate = null;
    // Without a preset template, a minimal one is built from the requested type: the object class
    // plus the key type taken from the algorithm name. An unknown type leaves the template null,
    // and the token gets no attributes from this side.
    if (null == this.keyTemplate) {
      switch (type) {
        case Cipher.PUBLIC_KEY:
          keyTemplate = new GenericTemplate();
          iaik.pkcs.pkcs11.objects.LongAttribute publicKeyClassAttribute =
            new iaik.pkcs.pkcs11.objects.LongAttribute(iaik.pkcs.pkcs11.objects.Attribute.CLASS);
          publicKeyClassAttribute.setLongValue(iaik.pkcs.pkcs11.objects.Object.ObjectClass.PUBLIC_KEY);
          ((GenericTemplate)keyTemplate).addAttribute(
            publicKeyClassAttribute);
          break;

        case Cipher.PRIVATE_KEY:
          keyTemplate = new GenericTemplate();
          iaik.pkcs.pkcs11.objects.LongAttribute privateKeyClassAttribute =
            new iaik.pkcs.pkcs11.objects.LongAttribute(iaik.pkcs.pkcs11.objects.Attribute.CLASS);
          privateKeyClassAttribute.setLongValue(iaik.pkcs.pkcs11.objects.Object.ObjectClass.PRIVATE_KEY);
          ((GenericTemplate)keyTemplate).addAttribute(
            privateKeyClassAttribute);
          break;

        case Cipher.SECRET_KEY:
          keyTemplate = new GenericTemplate();
          iaik.pkcs.pkcs11.objects.LongAttribute secretKeyClassAttribute =
            new iaik.pkcs.pkcs11.objects.LongAttribute(iaik.pkcs.pkcs11.objects.Attribute.CLASS);
          secretKeyClassAttribute.setLongValue(iaik.pkcs.pkcs11.objects.Object.ObjectClass.SECRET_KEY);
          ((GenericTemplate)keyTemplate).addAttribute(
            secretKeyClassAttribute);
          break;

        default:
          keyTemplate = null;
          break;
      }


      if (keyTemplate != null) {
        // The key type comes from the algorithm name of the wrapped key, not from the unwrapping
        // key.
        Long keyAlgorithmCode = IAIKPKCS11Key.getAlgorithmCode(algorithm);
        iaik.pkcs.pkcs11.objects.LongAttribute keyTypeAttribute = new
          iaik.pkcs.pkcs11.objects.LongAttribute(iaik.pkcs.pkcs11.objects.Attribute.KEY_TYPE);
        keyTypeAttribute.setLongValue(keyAlgorithmCode);
        ((GenericTemplate)keyTemplate).addAttribute(
          keyTypeAttribute);
      }
    }
    else {
      keyTemplate = this.keyTemplate;
    }

    // the unwrapped key object; its real type is checked below
    Key wrappedKeyObject = null;

    try {
      // A TLS RSA premaster secret is not unwrapped into a token object. It is decrypted and
      // returned as a software SecretKeySpec under the same algorithm name. This needs a non-null
      // template, so the type must be one of the three key types or keyTemplate must be set.
      if ((keyTemplate != null) && algorithm.equalsIgnoreCase("TlsRsaPremasterSecret")) {
        session.decryptInit(mechanism, this.pkcs11Key.getKeyObject());
        // This path returns straight from the try block, without the key store notification that
        // follows, as no key is created on the token.
        byte[] premasterSecret = session.decrypt(wrappedKey);
        this.operationInitialized = false;
        releaseSession();
        return new SecretKeySpec(premasterSecret, algorithm);
      }
      else {
        wrappedKeyObject = session.unwrapKey(mechanism,
          this.pkcs11Key.getKeyObject(), wrappedKey, keyTemplate);
      }
    }
    catch (PKCS11Exception ex) {
      releaseSession();
      // Two token error codes are mapped to standard JCE exceptions. An invalid mechanism becomes
      // NoSuchAlgorithmException and an invalid wrapped key becomes InvalidKeyException. Every
      // other error is wrapped in IAIKPkcs11Exception.
      if (ex.getErrorCode() == iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_MECHANISM_INVALID) {
        throw new NoSuchAlgorithmException(
            "Token does not support this algorithm: " + ex);
      }
      else if (ex.getErrorCode() == iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_WRAPPED_KEY_INVALID) {
        throw new InvalidKeyException(
            "Token does not support the algorithm of the wrapped key: " + ex);
      }
      else {
        throw new IAIKPkcs11Exception("Error unwrapping key: " + ex);
      }
    }
    catch (TokenException ex) {
      releaseSession();
      throw new IAIKPkcs11Exception("Error unwrapping key: " + ex);
    }


    // now convert the object to a java.security.Key object
    IAIKPKCS11Key key = null;

    // first test if it is a private key
    if (wrappedKeyObject instanceof PrivateKey) {
      key = IAIKPKCS11Key.create(this.tokenManager, wrappedKeyObject);
    }
    else if (wrappedKeyObject instanceof PublicKey) {
      key = IAIKPKCS11PublicKey.create(this.tokenManager, (PublicKey) wrappedKeyObject);
    }
    else if (wrappedKeyObject instanceof iaik.pkcs.pkcs11.objects.SecretKey) {
      key = IAIKPKCS11SecretKey.create(this.tokenManager, (iaik.pkcs.pkcs11.objects.SecretKey) wrappedKeyObject);
    }
    else {
      releaseSession();
      throw new InvalidKeyException("This type of PKCS#11 key cannot be handled: " +
        wrappedKeyObject);
    }

    // Only a session object (token attribute false) is tied to the session that created it. That
    // session is handed to the new key, and the flag is cleared so that releaseSession below takes
    // the disposeSession branch instead of closeSession.
    if (!wrappedKeyObject.getToken().getBooleanValue()) {
      key.setSession(this.session);
      // the session is used by the new key now, so do not close it now!
      operationInitialized = false;
    }
    // now release the session of this operation and set
    // operationInitialized to false
    releaseSession();

    // Key stores are notified only after a key was created on the token.
    tokenManager.notifyKeyStores();
    return key;
  }

  /**
   * Wraps the given key.
   *
   * @param  key                    The key to wrap.
   * @return                        The wrapped key.
   * @throws InvalidKeyException    If the given key is invalid for this engine.
   * @throws IllegalBlockSizeException
   *      If the given key cannot be wrapped with this engine.
   */
  protected byte[] engineWrap (java.security.Key key)
    throws InvalidKeyException, IllegalBlockSizeException
  {
    byte[] result = null;

    if (this.useDelegate) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        result = delegateCipher.wrap(key);
      }
      else {
        throw new InvalidKeyException("The current key is not a key of this provider, but software delegation is disabled.");
      }
    }
    else {
      result = wrapInternal(key);
    }
    return result;
  }

  /**
   * Wraps the given key.
   *
   * @param key                     The key to wrap.
   * @return                        The wrapped key.
   * @throws IllegalStateException If the cipher engine is not intialized
   * correctly.
   * @throws NullPointerException If the key is null.
   * @throws UnsupportedOperationException if the operation mode is not wrap.
   * @throws InvalidKeyException if the given key is not a valid IAIK-PKCS#11
   * key.
   * @throws IAIKPkcs11Exception A PKCS#11 related error has occured.
   */
  protected byte[] wrapInternal (java.security.Key key)
    throws InvalidKeyException
  {
    if ((this.initialized == false) || (this.pkcs11Key == null)) {
      throw new IllegalStateException("Cipher not initialized.");
    }
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }

    // Only token keys can be wrapped, because the token needs a handle to the key being wrapped.
    if (!(key instanceof IAIKPKCS11Key)) {
      throw new InvalidKeyException(
        "Argument key must be of instance iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key.");
    }

    if (!(this.operationInitialized)) {
      try {
        initOperation();
      }
      catch (InvalidKeyException ex) {
        releaseSession();
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher for next cipher operation: " + ex.toString());
      }
      catch (InvalidAlgorithmParameterException ex) {
        releaseSession();
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher for next cipher operation: " + ex.toString());
      }
    }


    Key keyObject = ((IAIKPKCS11Key) key).getKeyObject();

    byte[] wrappedKey = null;
    try {
      // The mode is checked only after the operation has been initialized. The finally block
      // releases the session on success, on token failure and on a wrong mode.
      if (this.operationMode == Cipher.WRAP_MODE) {
        wrappedKey = session.wrapKey(this.mechanism, this.pkcs11Key.getKeyObject(),
          keyObject);
      }
      else {
        throw new UnsupportedOperationException(
          "Method only supported in state wrap.");
      }
    }
    catch (TokenException ex) {
      throw new IAIKPkcs11Exception("Error wrapping key: " + ex);
    }
    finally {
      releaseSession();
    }

    return wrappedKey;
  }


  /**
   * Gets the mechanism of this engine.
   * This is the mechanism that {@link #getMechanisms()} clones.
   *
   * @return  The mechanism of this engine or null if the current mode
   * and padding are not supported.
   */
  protected abstract Mechanism getCipherMechanism ();

  /**
   * Creates an empty mechanism for this engine.
   *
   * @return  The mechanism.
   */
  protected abstract Mechanism createMechanism ();

  /**
   * Finalizes this engine.
   *
   * @throws java.lang.Throwable
   */
  protected void finalize ()
    throws Throwable
  {
    // A session still held by the engine is released when the object is finalized. The flag
    // decides whether it is closed or disposed.
    if (this.session != null) {
      releaseSession();
    }
    super.finalize();
  }

  /**
   * Gets the delegate provider to use with this cipher engine.
   *
   * @return  The delegate provider.
   */
  DelegateProvider getDelegateProvider ()
  {
    // tokenManager is assigned only in ensureSession. An engine that has never opened a token
    // session uses the global delegate provider.
    if (this.tokenManager != null) {
      return this.tokenManager.getProvider().getDelegateProvider();
    }
    else {
      return IAIKPkcs11.getGlobalDelegateProvider();
    }
  }

}
