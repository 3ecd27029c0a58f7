/*
 * Generates an RSA key pair in a read-write session on a token, registers a provider on that token
 * with the same PIN, and wraps both key objects as JCA keys. For each argument it then signs and
 * verifies with SHA256withRSA and encrypts and decrypts with RSA PKCS#1 padding through that
 * provider, printing the results.
 */
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.util.HexFormat;

import javax.crypto.Cipher;

/**
 * Starts the provider on the token stand-in with an RSA key pair, and signs, verifies, encrypts
 * and decrypts each text given as an argument through the JCA.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    // With no arguments it prints the usage and returns before any token is created.
    if (args.length == 0) {
      System.out.println("Usage: mvn -B -q compile exec:java -Dexec.args=\"TEXT...\"");
      return;
    }
    char[] pin = "1234".toCharArray();
    Token token = new Token(pin);
    Session session = token.openSession(true);
    Key[] keyPair = session.generateKeyPair(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN));

    // The provider's token manager keeps this PIN and logs in with it when an engine's session
    // needs it.
    IAIKPkcs11 provider = new IAIKPkcs11(token, pin);
    Security.addProvider(provider);
    TokenManager tokenManager = provider.getTokenManager();
    // create picks the JCA key class from the key object's type, so keyPair[0] must be the public
    // key or this cast throws ClassCastException.
    PublicKey publicKey = (PublicKey) IAIKPKCS11Key.create(tokenManager, keyPair[0]);
    PrivateKey privateKey = (PrivateKey) IAIKPKCS11Key.create(tokenManager, keyPair[1]);

    for (String text : args) {
      byte[] data = text.getBytes(StandardCharsets.UTF_8);
      Signature signature = Signature.getInstance("SHA256withRSA", provider);
      signature.initSign(privateKey);
      signature.update(data);
      byte[] signatureValue = signature.sign();
      // The engine releases its token session when it signs, so initVerify starts a fresh token
      // operation on the same engine.
      signature.initVerify(publicKey);
      signature.update(data);
      boolean verified = signature.verify(signatureValue);

      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
      cipher.init(Cipher.ENCRYPT_MODE, publicKey);
      byte[] encrypted = cipher.doFinal(data);
      cipher.init(Cipher.DECRYPT_MODE, privateKey);
      // The private key undoes the encryption with the public key, so decrypted should print the
      // same text.
      String decrypted = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);

      System.out.println("text:      " + text);
      System.out.println("signature: " + HexFormat.of().formatHex(signatureValue));
      System.out.println("verified:  " + verified);
      System.out.println("decrypted: " + decrypted);
    }
  }
}
