/*
 * Provides raw RSA-PSS over CKM_RSA_PKCS_PSS, where the caller supplies the hash, on the
 * PKCS11BufferingSignature base. It turns three kinds of PSS parameter objects into PKCS#11
 * parameters. engineSetParameter checks the spec's exact class and then defers to the base.
 * setParameterSpec runs toParameterSpec, which reads a JDK PSSParameterSpec through reflection or
 * an RSAPssParameterSpec directly, checks MGF1, the MGF1 hash and the trailer field, then builds
 * the result with createPssParameterSpec. getMechanism keeps one Mechanism per instance and
 * reapplies the converted parameters, or falls back to SHA-1 defaults.
 */
package iaik.pkcs.pkcs11.provider.signatures.rsa;

import iaik.asn1.ASN1Object;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs1.RSAPssParameterSpec;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.RSAPkcsPssParameters;
import iaik.pkcs.pkcs11.provider.signatures.PKCS11BufferingSignature;
import iaik.pkcs.pkcs11.provider.signatures.PKCS11SignatureParameterSpec;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

public class RsaPssSignature extends PKCS11BufferingSignature {

  protected static String algorithmName = "RawRSAPSS";

  /**
   * Holds the converted form of the last spec accepted by setParameterSpec. While it is null,
   * getMechanism uses the SHA-1 defaults.
   */
  protected PKCS11SignatureParameterSpec parameterSpec;

  protected Mechanism mechanism;

  protected String getAlgorithmName() {
    return algorithmName;
  }

  protected void engineSetParameter(AlgorithmParameterSpec parametersSpec)
      throws InvalidAlgorithmParameterException {
    // Rejects unsupported types before the base sees the spec. A null spec throws
    // NullPointerException from getClass inside validateParameterSpec.
    validateParameterSpec(parametersSpec);
    super.engineSetParameter(parametersSpec);
  }

  protected void setParameterSpec(AlgorithmParameterSpec parametersSpec)
      throws InvalidAlgorithmParameterException {
    // A conversion error propagates before the assignment, so the previous parameterSpec stays in
    // place.
    parameterSpec = toParameterSpec(parametersSpec);
  }

  protected Mechanism getMechanism() {
    if (mechanism == null) {
      mechanism = Mechanism.get(PKCS11Constants.CKM_RSA_PKCS_PSS);
    }

    // Reapplied on every call, so parameters set after the first getMechanism still reach the
    // cached Mechanism.
    if (parameterSpec != null) {
      mechanism.setParameters(parameterSpec.getParameters());
    }

    // set default RSA-PSS parameters for SHA-1 if parameter has not been
    // set by application.
    if (mechanism.getParameters() == null) {
      // Defaults: SHA-1, MGF1 with SHA-1, and a 20-byte salt, which is the SHA-1 output length.
      RSAPkcsPssParameters params =
          new RSAPkcsPssParameters(Mechanism.get(PKCS11Constants.CKM_SHA_1),
          PKCS11Constants.CKG_MGF1_SHA1, 20L);
      mechanism.setParameters(params);
    }

    return mechanism;
  }

  static void validateParameterSpec(AlgorithmParameterSpec parametersSpec)
      throws InvalidAlgorithmParameterException {
    // Compares exact class names, so a subclass of any accepted type is rejected here, even though
    // toParameterSpec handles RSAPssParameterSpec subclasses through instanceof.
    String parameterClassName = parametersSpec.getClass().getName();
    if (!("java.security.spec.PSSParameterSpec".equals(parameterClassName) ||
        "iaik.pkcs.pkcs11.provider.signatures.PKCS11SignatureParameterSpec"
            .equals(parameterClassName) ||
        "iaik.pkcs.pkcs1.RSAPssParameterSpec".equals(parameterClassName))) {
      throw new InvalidAlgorithmParameterException(
          "parametersSpec must be of type iaik.pkcs.pkcs11.provider.signatures.PKCS11SignatureParameterSpec " +
          "or java.security.spec.PSSParameterSpec or iaik.pkcs.pkcs1.RSAPssParameterSpec!");
    }
  }

  static PKCS11SignatureParameterSpec toParameterSpec(AlgorithmParameterSpec parametersSpec)
      throws InvalidAlgorithmParameterException {
    // -1 means the value was not given. A salt length of -1 reaching createPssParameterSpec
    // becomes the digest length, and a trailer field of -1 is accepted.
    String digestAlgorithm = null;
    int saltLength = -1;
    int trailerField = -1;
    Class<?> paramsClass = parametersSpec.getClass();

    // Matched by exact class name and read with getDeclaredMethod and invoke. Any reflection
    // failure is rethrown as InvalidAlgorithmParameterException carrying the original exception's
    // text.
    if ("java.security.spec.PSSParameterSpec".equals(paramsClass.getName())) {
      // PSSParameterSpec is accessed reflectively
      try {
        digestAlgorithm = (String) paramsClass.getDeclaredMethod("getDigestAlgorithm").invoke(parametersSpec);
      } catch (Exception ex) {
        throw new InvalidAlgorithmParameterException(ex.toString());
      }
      String maskGenAlgorithm;
      try {
        maskGenAlgorithm = (String) paramsClass.getDeclaredMethod("getMGFAlgorithm").invoke(parametersSpec);
      } catch (Exception ex) {
        throw new InvalidAlgorithmParameterException(ex.toString());
      }
      // Only MGF1 is accepted. A null MGF name also fails this test.
      if (!"MGF1".equals(maskGenAlgorithm)) {
        throw new InvalidAlgorithmParameterException(
            maskGenAlgorithm +
            " mask generation function not supported! Mut be MGF1");
      }

      try {
        AlgorithmParameterSpec mgf1ParameterSpec =
            (AlgorithmParameterSpec) paramsClass.getDeclaredMethod("getMGFParameters").invoke(parametersSpec);
        // A null MGF parameter object, or one whose class is not exactly MGF1ParameterSpec, skips
        // the hash comparison.
        if (mgf1ParameterSpec != null) {
          Class<?> mgf1ParamsClass = mgf1ParameterSpec.getClass();

          if ("MGF1".equals(maskGenAlgorithm) &&
              "java.security.spec.MGF1ParameterSpec".equals(mgf1ParamsClass.getName())) {

            String mgf1DigestAlgorithm = null;
            try {
              mgf1DigestAlgorithm = (String) mgf1ParamsClass.getDeclaredMethod("getDigestAlgorithm").invoke(mgf1ParameterSpec);
            } catch (Exception e) {
              throw new InvalidAlgorithmParameterException(e.toString());
            }

            if (mgf1DigestAlgorithm != null) {
              // The names must match as exact strings: SHA-256 against SHA-256 passes, but SHA-512
              // against SHA-256 throws.
              if (!mgf1DigestAlgorithm.equals(digestAlgorithm)) {
                throw new InvalidAlgorithmParameterException(
                    "MGF1 hash algorithm (" +
                    mgf1DigestAlgorithm +
                    ") differs from hash algorithm (" +
                    digestAlgorithm +
                    "!");
              }

            }

          }

        }

      } catch (Exception ex) {
        throw new InvalidAlgorithmParameterException(ex.toString());
      }

      try {
        // getSaltLength returns an int, which invoke boxes; the cast unboxes it.
        saltLength = (Integer) paramsClass.getDeclaredMethod("getSaltLength").invoke(parametersSpec);
      } catch (Exception ex) {
        throw new InvalidAlgorithmParameterException(ex.toString());
      }

      try {
        trailerField = (Integer) paramsClass.getDeclaredMethod("getTrailerField").invoke(parametersSpec);
      } catch (Exception ex) {
        throw new InvalidAlgorithmParameterException(ex.toString());
      }

      // Only 1, the standard PSS trailer value, or -1 passes.
      if ((trailerField != -1) && (trailerField != 1)) {
        throw new InvalidAlgorithmParameterException(
            "Invalid trailer field (" + trailerField + "). Must be 1!");
      }

      // Only the digest name and salt length are passed on, because createPssParameterSpec derives
      // the MGF1 hash from the digest.
      return createPssParameterSpec(digestAlgorithm, saltLength);

    } else if (parametersSpec instanceof RSAPssParameterSpec) {
      RSAPssParameterSpec pkcs1Spec = (RSAPssParameterSpec) parametersSpec;
      try {
        AlgorithmID hashID = pkcs1Spec.getHashAlgorithm();
        // This JCA standard name, for example SHA-256, is what createPssParameterSpec matches
        // against.
        digestAlgorithm = hashID.getJcaStandardName();

        AlgorithmID maskGenAlg = pkcs1Spec.getMaskGenAlgorithm();
        if (!AlgorithmID.mgf1.equals(maskGenAlg)) {
          throw new InvalidAlgorithmParameterException(
              maskGenAlg.getName() +
              " mask generation function not supported! Mut be MGF1");
        }
        // For MGF1 this parameter holds the hash AlgorithmID. When it is present, it is parsed and
        // must equal the message hash ID.
        ASN1Object maskGenParam = maskGenAlg.getParameter();
        if (maskGenParam != null) {
          try {
            AlgorithmID mgfHashAlgorithm = new AlgorithmID(maskGenParam);
            if (!mgfHashAlgorithm.equals(hashID)) {
              throw new InvalidAlgorithmParameterException(
                  "MGF1 hash algorithm (" +
                  mgfHashAlgorithm.getJcaStandardName() + ") differs from hash algorithm (" +
                  digestAlgorithm +
                  "!");
            }
          } catch (Exception ex) {
            throw new InvalidAlgorithmParameterException(
                "Error parsing RSAPssParameterSpec: " + ex.toString());
          }

        }
        saltLength = pkcs1Spec.getSaltLength();
        trailerField = pkcs1Spec.getTrailerField();

        if ((trailerField != -1) && (trailerField != 1)) {
          throw new InvalidAlgorithmParameterException(
              "Invalid trailer field (" +
              trailerField +
              "). Must be 1!");
        }

        return createPssParameterSpec(digestAlgorithm, saltLength);
      } catch (InvalidAlgorithmParameterException ex) {
        throw ex;
      } catch (Exception ex) {
        throw new InvalidAlgorithmParameterException(
            "Error parsing RSAPssParameterSpec: " +
            ex.toString());
      }
    }

    // Reached only for types other than the two PSS classes above. A PKCS11SignatureParameterSpec
    // is returned as the same object, without conversion.
    if (!(parametersSpec instanceof PKCS11SignatureParameterSpec)) {
      throw new InvalidAlgorithmParameterException(
          "parametersSpec must be of type iaik.pkcs.pkcs11.provider.signautres.PKCS11SignatureParameterSpec!");
    }
    return (PKCS11SignatureParameterSpec) parametersSpec;
  }

  /**
   * Maps a JCA digest name to the PKCS#11 hash mechanism and MGF1 constant. For example, SHA-384
   * with salt -1 gives CKM_SHA384, CKG_MGF1_SHA384 and salt 48, while SHA-384 with salt 0 keeps 0.
   */
  private static PKCS11SignatureParameterSpec createPssParameterSpec(String digestAlgorithm,
      int saltLength) throws InvalidAlgorithmParameterException {
    long mgf1HashAlg;
    Mechanism hashMech;
    // A null digest name throws NullPointerException here.
    if (digestAlgorithm.equals("SHA-1")) {
      hashMech = Mechanism.get(PKCS11Constants.CKM_SHA_1);
      mgf1HashAlg = PKCS11Constants.CKG_MGF1_SHA1;
      if (saltLength == -1) {
        saltLength = 20;
      }
    } else if (digestAlgorithm.equals("SHA-256")) {
      hashMech = Mechanism.get(PKCS11Constants.CKM_SHA256);
      mgf1HashAlg = PKCS11Constants.CKG_MGF1_SHA256;
      if (saltLength == -1) {
        saltLength = 32;
      }
    } else if (digestAlgorithm.equals("SHA-384")) {
      hashMech = Mechanism.get(PKCS11Constants.CKM_SHA384);
      mgf1HashAlg = PKCS11Constants.CKG_MGF1_SHA384;
      if (saltLength == -1) {
        saltLength = 48;
      }
    } else if (digestAlgorithm.equals("SHA-512")) {
      hashMech = Mechanism.get(PKCS11Constants.CKM_SHA512);
      mgf1HashAlg = PKCS11Constants.CKG_MGF1_SHA512;
      if (saltLength == -1) {
        saltLength = 64;
      }
    } else {
      // Any other name is rejected, including SHA-224 or a name written without the hyphen.
      throw new InvalidAlgorithmParameterException(
          "Cannot create RSA-PSS parameters for " +
          digestAlgorithm +
          " digest algorithm!");
    }
    RSAPkcsPssParameters params =
        new RSAPkcsPssParameters(hashMech, mgf1HashAlg, saltLength);
    return new PKCS11SignatureParameterSpec(params);
  }

}
