public final class NullTermString {
  // Null-terminated byte string.
  public byte[] bytes;// Null-terminated character buffer.

  public NullTermString(char ch) {
    // Initialize an empty string filled with a single terminator byte.
    this.setBytes(new byte[]{0}, 0, 0);
  }

  public NullTermString(NullTermString other) {
    this.setBytes(other.bytes, 0, RecordCache.cStringLength(other.bytes));
  }

  public NullTermString(NullTermString other, int off, int len) {
    this.setBytes(other.bytes, off, len);
  }

  public NullTermString(byte[] raw) {
    this.setBytes(raw, 0, RecordCache.cStringLength(raw));
  }

  public NullTermString(String nonTerminatedString) {
    byte[] raw = RecordCache.stringToBytes(nonTerminatedString).bytes;
    this.setBytes(raw, 0, RecordCache.cStringLength(raw));
  }

  public NullTermString(byte smallInt) {
    this.setInteger(smallInt);
  }

  public NullTermString() {
    this.setInteger(20);
  }

  public NullTermString(int integer) {
    this.setInteger(integer);
  }

  public final NullTermString append(NullTermString other) {
    this.setBytes(other.bytes, 0, RecordCache.cStringLength(other.bytes));
    return this;
  }

  public final NullTermString appendBytes(byte[] b) {
    if (this.bytes != b) {
      int ownLength = RecordCache.cStringLength(this.bytes);
      int addedLength = RecordCache.cStringLength(b);
      this.ensureCapacity(ownLength + addedLength);
      RecordCache.copyCString(this.bytes, b, ownLength, 0, addedLength + 1);
    }
    return this;
  }

  public final NullTermString concat(NullTermString string) {
    byte[] str = string.bytes;
    NullTermString newString = new NullTermString(this.bytes);
    newString.appendBytes(str);
    return newString;
  }

  public final boolean contentEquals(NullTermString string) {
    int len1 = RecordCache.cStringLength(this.bytes);
    int len2 = RecordCache.cStringLength(string.bytes);
    if (len2 != len1) {
      return false;
    } else {
      byte[] str = string.bytes;

      for (int i = 0; i < len1; ++i) {
        if (this.bytes[i] != str[i]) {
          return false;
        }
      }

      return true;
    }
  }

  public final boolean isEmpty() {
    return this.bytes[0] == 0;
  }

  public final int indexOf(byte b, int from) {
    int cStringLength = RecordCache.cStringLength(this.bytes);

    for (int i = from; i < cStringLength; ++i) {
      if (this.bytes[i] == b) {
        return i;
      }
    }

    return -1;
  }

  public final int indexOfString(NullTermString str, int i) {
    int ret = -1;
    if (i >= 0) {
      ret = RecordCache.indexOfBytes(this.bytes, str.bytes, i);
    }
    return ret;
  }

  public final NullTermString substring(int startIndex, int maxLength) {
    int len = RecordCache.cStringLength(this.bytes);
    if (startIndex >= len) {
      return new NullTermString('\u0000');
    } else {
      int actualLength = len - startIndex;
      if (maxLength < 0 || maxLength > actualLength) {
        maxLength = actualLength;
      }

      return new NullTermString(this, startIndex, maxLength);
    }
  }

  private void setInteger(int i) {
    byte[] bytes = new byte[16];
    boolean isNegative = false;
    if (i < 0) {
      isNegative = true;
      i = -i;
    }

    int start = 15;
    bytes[15] = 0;

    do {
      byte b = (byte)(48 + i % 10);
      --start;
      bytes[start] = b;
      i /= 10;
    } while (i != 0);

    if (isNegative) {
      byte b = 45;
      --start;
      bytes[start] = b;
    }

    this.setBytes(bytes, start, 16 - start);
  }

  public final void toUpperCase() {
    int len = RecordCache.cStringLength(this.bytes);

    for (int i = 0; i < len; ++i) {
      byte ch;
      if ((ch = this.bytes[i]) >= 97 && ch <= 122) {
        this.bytes[i] = (byte)(65 + (ch - 97));
      } else if ((ch & 255) >= 224 && (ch & 255) <= 246) {
        this.bytes[i] = (byte)(192 + ((ch & 255) - 224));
      } else if ((ch & 255) >= 248 && (ch & 255) <= 254) {
        this.bytes[i] = (byte)(216 + ((ch & 255) - 248));
      }
    }

  }

  public final void toLowerCase() {
    int len = RecordCache.cStringLength(this.bytes);

    for (int i = 0; i < len; ++i) {
      byte ch;
      if ((ch = this.bytes[i]) >= 65 && ch <= 90) {
        this.bytes[i] = (byte)(97 + (ch - 65));
      } else if ((ch & 255) >= 192 && (ch & 255) <= 214) {
        this.bytes[i] = (byte)(224 + ((ch & 255) - 192));
      } else if ((ch & 255) >= 216 && (ch & 255) <= 222) {
        this.bytes[i] = (byte)(248 + ((ch & 255) - 216));
      }
    }

  }

  public final void delete(int index, int length) {
    do {
      this.bytes[index] = this.bytes[index + length];
    } while (this.bytes[index++] != 0);

  }

  public final void insert(int index, byte b) {
    int length = RecordCache.cStringLength(this.bytes);
    if (index <= length) {
      this.ensureCapacity(length + 1);

      for (int i = length + 1; i > index; --i) {
        this.bytes[i] = this.bytes[i - 1];
      }

      this.bytes[index] = b;
    }

  }

  public final void copyFrom(int dstIndex, NullTermString source, int dstLength) {
    int srcLength;
    if ((srcLength = RecordCache.cStringLength(source.bytes)) < dstLength) {
      int i;
      for (i = 0; i < srcLength; ++i) {
        this.bytes[dstIndex + i] = source.bytes[i];
      }

      this.delete(dstIndex + srcLength, dstLength - srcLength);
    } else {
      int i;
      for (i = 0; i < dstLength; ++i) {
        this.bytes[dstIndex + i] = source.bytes[i];
      }

      for (i = dstLength; i < srcLength; ++i) {
        this.insert(dstIndex + i, source.bytes[i]);
      }
    }

  }

  public final void replaceAll(NullTermString search, NullTermString replacement) {
    int searchLength = RecordCache.cStringLength(search.bytes);
    int replacementLength = RecordCache.cStringLength(replacement.bytes);
    int i = 0;

    int index;
    while ((index = this.indexOfString(search, i)) != -1) {
      this.copyFrom(index, replacement, searchLength);
      i = index + replacementLength;
    }

  }

  public final boolean equals(Object o) {
    return o instanceof NullTermString ? this.contentEquals((NullTermString)o) : false;
  }

  private void ensureCapacity(int length) {
    if (length + 1 > this.bytes.length) {
      byte[] oldBytes = this.bytes;
      this.bytes = new byte[(length + 1 >> 4) + 1 << 4];
      int i = 0;

      do {
        this.bytes[i] = oldBytes[i];
      } while (oldBytes[i++] != 0);
    }

  }

  public final void setBytes(byte[] bytes, int startIndex, int length) {
    if (this.bytes != bytes) {
      this.bytes = null;
      this.bytes = new byte[length + 1];
      RecordCache.copyCString(this.bytes, bytes, 0, startIndex, length);
      this.bytes[this.bytes.length - 1] = 0;
    }
  }
}
