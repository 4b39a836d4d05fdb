/*
 * Extends GpsCoordinate with a level, a slot and ten text fields, and streams them after the
 * inherited data in two layouts. writeTo and readFrom use a versioned layout in which level and
 * slot appear only from version 2, and in which version 1 carries one extra empty string.
 * writeSimple and readName use a fixed layout without the two numbers. Neither layout writes code
 * or note, but both take part in equals and hashCode. cache is kept out of all of these. Every
 * setter calls notifyListener before the field changes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ProfileData extends GpsCoordinate implements Header {
   private int level;
   private int slot;
   private String name2;
   private String title;
   private String author;
   private String genre;
   private String category;
   private String region;
   private String label;
   private String tag;
   private String code;
   private String note;

   /**
    * Not part of equals, hashCode or either stream layout; clearName resets it to an empty string,
    * and copy leaves it empty.
    */
   private transient String cache;

   public ProfileData() {
      super();
      clearName();
   }

   /**
    * After the inherited reset, every field of this class, cache included, is set to zero or an
    * empty string. The constructor calls this method, so no string field starts out null.
    */
   public void clearName() {
      super.clearName();
      level = 0;
      slot = 0;
      name2 = "";
      title = "";
      author = "";
      genre = "";
      category = "";
      region = "";
      label = "";
      tag = "";
      code = "";
      note = "";
      cache = "";
   }

   public DataOutputStream writeTo(DataOutputStream out, final short version)
         throws IOException {
      // Inherited fields come first. readFrom must read the same fields in the same order and with
      // the same version, or every field after the first mismatch is misread.
      super.writeTo(out, version);
      out.writeUTF(TextUtil.orEmpty(getName2()));

      // level follows name2, and slot follows title, only in version 2 and later. Older streams
      // lack both numbers, so readFrom leaves them at their current values.
      if (version >= 2) {
         out.writeInt(getLevel());
      }

      out.writeUTF(TextUtil.orEmpty(getTitle()));

      if (version >= 2) {
         out.writeInt(getSlot());
      }

      out.writeUTF(TextUtil.orEmpty(getAuthor()));
      out.writeUTF(TextUtil.orEmpty(getGenre()));
      out.writeUTF(TextUtil.orEmpty(getCategory()));
      out.writeUTF(TextUtil.orEmpty(getRegion()));
      out.writeUTF(TextUtil.orEmpty(getLabel()));
      out.writeUTF(TextUtil.orEmpty(getTag()));

      // Version 1 records end with one extra string. It is written empty here and dropped by
      // readFrom, which keeps the two sides aligned.
      if (version < 2) {
         out.writeUTF("");
      }

      return out;
   }

   protected void readFrom(DataInputStream in, final short version)
         throws IOException {
      super.readFrom(in, version);
      // Fields are read back in writeTo's order. code and note are not in the stream, so this
      // object keeps whatever values it already had for them.
      name2 = in.readUTF();

      if (version >= 2) {
         level = in.readInt();
      }

      title = in.readUTF();

      if (version >= 2) {
         slot = in.readInt();
      }

      author = in.readUTF();
      genre = in.readUTF();
      category = in.readUTF();
      region = in.readUTF();
      label = in.readUTF();
      tag = in.readUTF();

      if (version < 2) {
         in.readUTF();
      }
   }

   public int hashCode() {
      return hashWith(super.hashCode());
   }

   /**
    * Folds all twelve fields into h in declaration order with the multiplier 37. For example, with
    * every string empty (hash 0) and level and slot at 0, the result is the inherited hash times
    * 37 to the 12th power, wrapping in int arithmetic.
    */
   private int hashWith(int h) {
      h = 37 * h + TextUtil.orEmpty(getName2()).hashCode();
      h = 37 * h + getLevel();
      h = 37 * h + TextUtil.orEmpty(getTitle()).hashCode();
      h = 37 * h + getSlot();
      h = 37 * h + TextUtil.orEmpty(getAuthor()).hashCode();
      h = 37 * h + TextUtil.orEmpty(getGenre()).hashCode();
      h = 37 * h + TextUtil.orEmpty(getCategory()).hashCode();
      h = 37 * h + TextUtil.orEmpty(getRegion()).hashCode();
      h = 37 * h + TextUtil.orEmpty(getLabel()).hashCode();
      h = 37 * h + TextUtil.orEmpty(getTag()).hashCode();
      h = 37 * h + TextUtil.orEmpty(getCode()).hashCode();
      h = 37 * h + TextUtil.orEmpty(getNote()).hashCode();

      return h;
   }

   public String toString() {
      return super.toString();
   }

   /**
    * Type tag 3 marks this record kind; typeCode gives the same value without an instance.
    */
   public byte getType() {
      return typeCode();
   }

   public static byte typeCode() {
      return 3;
   }

   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }

      // The superclass check runs first. Both ints and all ten strings are then compared with
      // null-safe equality, which covers the same fields that hashCode mixes.
      if (!super.equals(o)) {
         return false;
      }

      if (!(o instanceof ProfileData)) {
         return false;
      }

      ProfileData x = (ProfileData)o;

      return getLevel() == x.getLevel() && getSlot() == x.getSlot() &&
             (getName2() == null
              ? x.getName2() == null : getName2().equals(x.getName2())) &&
             (getTitle() == null
              ? x.getTitle() == null : getTitle().equals(x.getTitle())) &&
             (getAuthor() == null
              ? x.getAuthor() == null : getAuthor().equals(x.getAuthor())) &&
             (getGenre() == null
              ? x.getGenre() == null : getGenre().equals(x.getGenre())) &&
             (getCategory() == null
              ? x.getCategory() == null
              : getCategory().equals(x.getCategory())) &&
             (getRegion() == null
              ? x.getRegion() == null : getRegion().equals(x.getRegion())) &&
             (getLabel() == null
              ? x.getLabel() == null : getLabel().equals(x.getLabel())) &&
             (getTag() == null
              ? x.getTag() == null : getTag().equals(x.getTag())) &&
             (getCode() == null
              ? x.getCode() == null : getCode().equals(x.getCode())) &&
             (getNote() == null
              ? x.getNote() == null : getNote().equals(x.getNote()));
   }

   //~ Mutators

   public void setLevel(int x) {
      // The listener is told before the assignment, so anything it reads during that call still
      // sees the old value. The other setters follow the same order.
      notifyListener();
      level = x;
   }

   //~ Accessors

   public int getLevel() {
      return level;
   }

   public void setSlot(int x) {
      notifyListener();
      slot = x;
   }

   public int getSlot() {
      return slot;
   }

   public void setName2(String x) {
      notifyListener();
      name2 = x;
   }

   public String getName2() {
      return name2;
   }

   public void setTitle(String x) {
      notifyListener();
      title = x;
   }

   public String getTitle() {
      return title;
   }

   public void setAuthor(String x) {
      notifyListener();
      author = x;
   }

   public String getAuthor() {
      return author;
   }

   public void setGenre(String x) {
      notifyListener();
      genre = x;
   }

   public String getGenre() {
      return genre;
   }

   public void setCategory(String x) {
      notifyListener();
      category = x;
   }

   public String getCategory() {
      return category;
   }

   public void setRegion(String x) {
      notifyListener();
      region = x;
   }

   public String getRegion() {
      return region;
   }

   public void setLabel(String x) {
      notifyListener();
      label = x;
   }

   public String getLabel() {
      return label;
   }

   public void setTag(String x) {
      notifyListener();
      tag = x;
   }

   public String getTag() {
      return tag;
   }

   public void setCode(String c) {
      notifyListener();
      code = c;
   }

   public String getCode() {
      return code;
   }

   public void setNote(String n) {
      notifyListener();
      note = n;
   }

   public String getNote() {
      return note;
   }

   /**
    * Builds "author, region, genre category" from the raw fields. For example, the values A, R, G
    * and C give "A, R, G C". A null field appears as the text null, because StringBuffer.append
    * prints it that way.
    */
   protected String getDefaultName() {
      return new StringBuffer().append(author).append(", ").append(region).
            append(", ").
            append(genre).append(' ').append(category).toString();
   }

   /**
    * Version-free layout: eight strings from name2 to tag, followed by an empty placeholder
    * string. readName reads them back in the same order.
    */
   public DataOutputStream writeSimple(DataOutputStream out)
         throws IOException {
      super.writeSimple(out);

      out.writeUTF(TextUtil.orEmpty(getName2()));
      out.writeUTF(TextUtil.orEmpty(getTitle()));
      out.writeUTF(TextUtil.orEmpty(getAuthor()));
      out.writeUTF(TextUtil.orEmpty(getGenre()));
      out.writeUTF(TextUtil.orEmpty(getCategory()));
      out.writeUTF(TextUtil.orEmpty(getRegion()));
      out.writeUTF(TextUtil.orEmpty(getLabel()));
      out.writeUTF(TextUtil.orEmpty(getTag()));
      out.writeUTF(TextUtil.orEmpty(""));

      return out;
   }

   public void readName(DataInputStream si) throws IOException {
      super.readName(si);
      name2 = si.readUTF();
      title = si.readUTF();
      author = si.readUTF();
      genre = si.readUTF();
      category = si.readUTF();
      region = si.readUTF();
      label = si.readUTF();
      tag = si.readUTF();
      // Discards the placeholder string that writeSimple appends.
      si.readUTF();
   }

   /**
    * A fresh instance takes the inherited state through copyFrom. Each field of this class is then
    * set through its setter, so every assignment also goes through notifyListener.
    */
   public Object copy() {
      ProfileData profileData2 = new ProfileData();

      profileData2.copyFrom(this);
      profileData2.setLabel(this.label);
      profileData2.setName2(this.name2);
      profileData2.setLevel(this.level);

      profileData2.setRegion(this.region);
      profileData2.setCategory(this.category);
      profileData2.setNote(this.note);
      profileData2.setSlot(this.getSlot());
      profileData2.setCode(this.code);
      profileData2.setTag(this.tag);
      profileData2.setAuthor(this.author);
      profileData2.setGenre(this.genre);
      profileData2.setTitle(this.title);
      profileData2.setSlot(this.slot);

      return profileData2;
   }

   public String getCache() {
      return cache;
   }

   public void setCache(String s) {
      cache = s;
   }
}
