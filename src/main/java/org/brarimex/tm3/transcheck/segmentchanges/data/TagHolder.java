package org.brarimex.tm3.transcheck.segmentchanges.data;

/**
 * A holder for a tag.
 *
 */
public class TagHolder extends ContentHolder {

  /**
   * Every tag attribute is null until its setter runs. The constructor sets only the text.
   */
  private String _ctype;

  private String _displayId;

  private String _equivText;

  /**
   * The index is kept as text, so ids compare as strings. For example, "10" sorts before "9".
   */
  private String _index;

  /**
   * Tag name and tag type are separate enums. Nothing here keeps them consistent with each other.
   */
  private TagNameType _tagName;

  private TagType _tagType;

  public TagHolder(String text) {
    super(text);
  }

  public String getCtype() {
    return _ctype;
  }

  public String getDisplayId() {
    return _displayId;
  }

  public String getEquivText() {
    return _equivText;
  }

  /**
   * Ids of the tags.
   */
  public String getIndex() {
    return _index;
  }

  /**
   * Indicates if the tag is for example a bpt (beginning of paired tag) tag or a ph (placeholder tag) and so on.
   */
  public TagNameType getTagName() {
    return _tagName;
  }

  /**
   * Indicates if the tag is opened, closed or standalone.
   */
  public TagType getTagType() {
    return _tagType;
  }

  public void setCtype(String ctype) {
    this._ctype = ctype;
  }

  public void setDisplayId(String displayId) {
    this._displayId = displayId;
  }

  public void setEquivText(String equivText) {
    this._equivText = equivText;
  }

  public void setIndex(String index) {
    this._index = index;
  }

  public void setTagName(TagNameType tagName) {
    this._tagName = tagName;
  }

  public void setTagType(TagType tagType) {
    this._tagType = tagType;
  }
}
