package iaik.security.jsse.net;

/**
 * Wraps a byte array so that it can be used as a lookup key.
 */
class IDs {


  private byte[] contents_;


  public IDs(byte[] contents)
  {
    contents_ = contents;
  }


  public byte[] getID()
  {
    return contents_;
  }


  /**
   * Hashes only the first two and last two bytes (an id shorter than two bytes hashes to its
   * length); equal contents always give equal hashes.
   */
  public int hashCode()
  {
    if (contents_.length < 2)
      return contents_.length;
    int hash = (int)contents_[0];
    hash += (int)contents_[1]+(int)contents_[contents_.length-1]+(int)contents_[contents_.length-2];
    return hash;
  }


  public boolean equals(Object object)
  {
    if (object instanceof IDs) {
      byte[] other = ((IDs)object).contents_;
      if (other.length != contents_.length)
        return false;
      boolean ret = true;
      for (int i=0; i<other.length; i++)
        ret &= other[i] == contents_[i];
      return ret;
    }
    return false;

  }

}
