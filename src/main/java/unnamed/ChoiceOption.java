package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;

/**
 * Displays a menu heading and a list of choices from which the user can select
 * one.
 */
public class ChoiceOption extends MenuEntry2 {
   private final String[] choices;
   private final int defaultIndex;
   private int selected;
   private ChoiceGroup choiceGroup;

   /**
    * Constructs a new {@code ChoiceOption} with the specified heading
    * and with the specified choices.
    *
    * @param   key       a key that identifies the heading.
    * @param   choices   an array of labels for the choices.
    * @param   selected  the default choice that is initially selected.
    */
   public ChoiceOption(int key, String[] choices, int selected) {
      this(StringTable.getString(key), choices, selected);
   }

   /**
    * The choices array is copied, so later changes to the caller's array do not show.
    */
   public ChoiceOption(String label, String[] choices, int selected) {
      super(label);

      int count = choices.length;
      defaultIndex = selected;
      this.selected = selected;
      this.choices = new String[count];
      System.arraycopy(choices, 0, this.choices, 0, count);
   }

   /**
    * Captures the choice group's current selection; createItem must have run first or choiceGroup
    * is null.
    */
   void onShow() {
      selected = choiceGroup.getSelectedIndex();
   }

   Item createItem() {
      int numChoices = choices.length;
      choiceGroup = new ChoiceGroup(key, ChoiceGroup.EXCLUSIVE);

      for (int i = 0; i < numChoices; i++) {
         choiceGroup.append(choices[i], null);
      }

      // An out-of-range default is ignored and the group keeps its own initial selection.
      if (0 <= selected && selected < numChoices) {
         choiceGroup.setSelectedIndex(selected, true);
      }

      return choiceGroup;
   }

   /**
    * Resets to the constructor default, discarding the user's choice.
    */
   void onHide() {
      selected = defaultIndex;
   }

   public int getSelected() {
      return selected;
   }
}
