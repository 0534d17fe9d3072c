/*
 * Holds one consent entry: a fixed id, its display texts and checkable flag, and the user's
 * decision with the time it was accepted. The nested ConsentText wraps a single string, and
 * ConsentInfo bundles a title, a description, a checkable flag and a detail string.
 */
package es.evlevio.afmconsentlibrary.bean;

public class UserConsent {

  public static class ConsentText {
    private String mString;

    public ConsentText(String string) {
      mString = string;
    }

    public String getString() {
      return mString;
    }
  }

  public static class ConsentInfo {
    private ConsentText mTitle;
    private ConsentText mDescription;
    /**
     * Whether the user may toggle this entry; the manager sets it to false for entries that are
     * only shown.
     */
    private boolean mCheckable;
    /**
     * Plain string, not a ConsentText, unlike the title and description.
     */
    private String mDetail;

    public ConsentInfo(String title, String description, boolean checkable, String detail) {
      mTitle = new ConsentText(title);
      mDescription = new ConsentText(description);
      mCheckable = checkable;
      mDetail = detail;
    }

    public ConsentText getTitle() {
      return mTitle;
    }

    public ConsentText getDescription() {
      return mDescription;
    }

    public boolean isCheckable() {
      return mCheckable;
    }

    public String getDetail() {
      return mDetail;
    }
  }

  private String mId;
  private ConsentInfo mConsentInfo;
  private Boolean mConsent;          // null while the user has not decided
  /**
   * Stays 0 until set, either by the manager from preferences or by the caller before saving.
   */
  private long mAcceptTimestamp;

  public UserConsent(String id, ConsentInfo consentInfo) {
    mId = id;
    mConsentInfo = consentInfo;
  }

  public String getId() {
    return mId;
  }

  public ConsentInfo getConsentInfo() {
    return mConsentInfo;
  }

  /**
   * Returns the boxed value, so callers must handle null for an entry that was never decided or
   * loaded from preferences.
   */
  public Boolean isConsent() {
    return mConsent;
  }

  /**
   * Takes a primitive, so once set the decision can no longer go back to null.
   */
  public void setConsent(boolean consent) {
    mConsent = consent;
  }

  public long getAcceptTimestamp() {
    return mAcceptTimestamp;
  }

  public void setAcceptTimestamp(long acceptTimestamp) {
    mAcceptTimestamp = acceptTimestamp;
  }
}
