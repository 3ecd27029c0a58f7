package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;

import java.util.Observable;
import java.util.Vector;

/**
 * Manages the sessions and the user login of the token of one provider. Key stores that observe
 * it are notified when a key was added to the token.
 */
public class TokenManager
  extends Observable
{

  /**
   * The provider that this token manager belongs to.
   */
  protected IAIKPkcs11 provider;

  /**
   * The token.
   */
  protected Token token;

  /**
   * The user PIN of the provider, or null.
   */
  protected char[] userPin;

  /**
   * Open sessions that no engine uses at present, kept for reuse.
   */
  protected Vector<Session> idleSessions = new Vector<>();

  /**
   * @param provider the provider that this token manager belongs to.
   * @param token the token.
   * @param userPin the user PIN to log in with, or null.
   */
  public TokenManager(IAIKPkcs11 provider, Token token, char[] userPin)
  {
    this.provider = provider;
    this.token = token;
    this.userPin = userPin;
  }

  public IAIKPkcs11 getProvider()
  {
    return provider;
  }

  /**
   * Checks that the token has each mechanism with at least one of the features in the
   * mechanism's row.
   *
   * @param mechanisms the mechanisms.
   * @param features for each mechanism the features of which one must be supported.
   * @return true if every mechanism is supported.
   * @throws TokenException if the token cannot tell, or does not have a mechanism at all.
   */
  public boolean isMechanismFeatureSupported(Mechanism[] mechanisms, MechanismInfo[][] features)
    throws TokenException
  {
    for (int i = 0; i < mechanisms.length; i++) {
      MechanismInfo info = token.getMechanismInfo(mechanisms[i]);
      boolean supported = false;
      for (MechanismInfo feature : features[i]) {
        supported |= info.supports(feature);
      }
      if (!supported) {
        return false;
      }
    }
    return true;
  }

  /**
   * Gets an idle session, or opens a new one.
   *
   * @param readWrite true if the session must be a read-write session.
   * @return the session.
   */
  public synchronized Session getSession(boolean readWrite)
    throws TokenException
  {
    for (Session session : idleSessions) {
      if (session.isReadWrite() || !readWrite) {
        idleSessions.remove(session);
        return session;
      }
    }
    return token.openSession(readWrite);
  }

  /**
   * Logs the user in if the token needs it and no one is logged in yet.
   *
   * @param session the session to log in with.
   * @param pin the PIN to use, or null to use the provider's.
   */
  public synchronized void makeAuthorizedSession(Session session, char[] pin)
    throws TokenException
  {
    char[] loginPin = (pin != null) ? pin : userPin;
    if (token.isLoginRequired() && !token.isUserLoggedIn() && (loginPin != null)) {
      session.login(loginPin);
    }
  }

  /**
   * Logs the user in with the given PIN, unless a user is logged in already.
   *
   * @param pin the user PIN.
   */
  public synchronized void loginUser(char[] pin)
    throws TokenException
  {
    if (!token.isUserLoggedIn()) {
      Session session = getSession(false);
      try {
        session.login(pin);
      }
      finally {
        disposeSession(session);
      }
    }
  }

  /**
   * Closes a session that may still run an operation.
   */
  public synchronized void closeSession(Session session)
  {
    if (session != null) {
      session.closeSession();
    }
  }

  /**
   * Gives back a session that has finished its operations, for reuse.
   */
  public synchronized void disposeSession(Session session)
  {
    if (session != null) {
      idleSessions.add(session);
    }
  }

  /**
   * Tells the observing key stores that a key was added to the token.
   */
  public void notifyKeyStores()
  {
    setChanged();
    notifyObservers();
  }
}
