/*
 * Loads each ParsedHeader into the inherited sequence at its given index.
 */
package unnamed;

class ItemAdapter extends CompositeSequence implements ItemLoader {
   //~ Constructors

   ItemAdapter() {
   }

   //~ Methods

   public void loadItem(int i, ParsedHeader data) {
      put(i, (Object) data);
   }
}
