/*
 * Builds and runs the application's settings screens: menu loops read a MenuEntry snapshot from a
 * Callback and dispatch on which LabeledValue was chosen, while editor methods fill ItemForm
 * dialogs with check, choice, volume and flag items. Current values come from the
 * PreferenceRegistry of the profile store or from live components such as the SoundPlayer, gauge
 * handler, map layer and timer. When a form returns a positive or non-cancel result, small save
 * helpers write values back and push them to those components. Most helpers skip null or unchanged
 * items, so the editors can hand them every item they built. The main-menu item fields are filled
 * by buildMainMenu and must exist before handleMenuSelection compares against them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * Entry points and dialogs for the settings screens. Each menu loop runs until its dialog returns
 * a null target, and choices are matched by reference against the LabeledValue objects built for that
 * dialog.
 */
public class SettingsMenu {
	
  /**
   * buildMainMenu assigns these fields and handleMenuSelection compares chosen targets against
   * them by reference. debugItem is set only when the engine check passes, so otherwise it stays
   * null and no non-null target can match it.
   */
  private LabeledValue optionsItem;
  private LabeledValue debugItem;
  private LabeledValue helpItem;
  private LabeledValue exitItem;
  private LabeledValue backItem;
  private LabeledValue infoItem;
  private LabeledValue closeItem;
  
  
  /**
   * The only instances are made by the two static entry points below, so each run gets its own set
   * of item fields.
   */
  private SettingsMenu() {
    
  }
  
  /**
   * Each call builds a fresh instance, so the fields compared in the loop belong to the menu built
   * during this call.
   */
  public static boolean runMainMenu() throws AppException5 {
    return new SettingsMenu().handleMenuSelection();
  }

  /**
   * Opens the settings submenu directly on a fresh instance, without building or showing the main
   * menu.
   */
  public static void openMainMenu() throws AppException5 {
    new SettingsMenu().showSettingsMenu();
  }

  /**
   * Loops until the menu yields no target; only that exit returns, and it always returns false. A
   * AppException5 thrown by a sub-screen leaves the loop and reaches the caller.
   */
  private boolean handleMenuSelection() throws AppException5 {
    // The context is read once here and reused for the location provider passed to the recorder.
    final AppController context = AppController.getInstance();
    // The menu is built once, before the loop; every pass asks the same Callback for a new
    // snapshot, and returning from a sub-screen starts the next pass.
    final Callback menu = buildMainMenu();

    while (true) {
      MenuEntry result = menu.getSnapshot();

      LabeledValue item = result.target;
      if (null == item) {
        return false;
        
      } else if (item == optionsItem) {
        showSettingsMenu();

      } else if (item == debugItem) {
        // Reachable only when debugItem was created, which needs context.hasEngine() to have been
        // true when the menu was built.
        CoordinateWaiter.startRecording(context.getLocationProvider());

      } else if (item == backItem) {
        // Launcher.start() runs and then the loop continues, so the menu is read again afterwards.
        Launcher.start();

      } else if (item == helpItem) {
        openHelp();

      } else if (item == exitItem) {
        // exitItem opens the about screen through MenuController; it does not leave the loop,
        // which continues with the next snapshot.
        showAbout();
        
      } else if (item == infoItem) {
        // The text returned by InputDialog.ask is not used here.
        InputDialog.ask("");
        
      } else if (item == closeItem) {
        // closeItem runs the background task in confirmAndEnable and then returns to the menu.
        confirmAndEnable();
      }
    }
  }

  /**
   * Shows seven check items with two extra commands; each pass builds a new ItemForm around the
   * current items array. The loop ends when show() returns -1 or when the confirming command is
   * handled, and only the confirming path can reach profile.applyFlags.
   */
  private void chooseDisplayLayers(final ServiceHub profile) {
    boolean done = false;
    boolean flags[];
    int i;
    boolean doit;

    // The first form always opens with every box unchecked.
    CheckBoxItem[] items = buildCheckItems(false);
    String labels[] = {
      StringTable.getString(446),
      StringTable.getString(444)
    };

    while (!done) {
      // A new ItemForm is built on every pass because cases 0 and 1 replace the items array. For
      // example, choosing the first extra command swaps in seven checked boxes and the next pass
      // shows them all checked.
      final ItemForm dialog = new ItemForm(617, items, labels);

      // A -1 result closes the screen without touching the profile.
      if (-1 == dialog.show()) {
        done = true;
        
      } else {
        // Any selected index other than -1, 0 or 1 matches no case, leaves done false, and the
        // form is shown again with the same items.
        switch (dialog.getSelectedIndex()) {
          // Command -1 is the confirming command. The confirmation text lists only the checked
          // labels, and profile.applyFlags runs only when at least one item is checked and the user
          // agrees.
          case -1:
            doit = false;
            // flags keeps the order of items, so index i in the array given to applyFlags is the i-th
            // check item from buildCheckItems.
            flags = new boolean[items.length];
            StringBuffer buffer = new StringBuffer();
      
            // The confirmation text is built as a header, a blank line, one line per checked label
            // and a closing line.
            buffer.append(StringTable.getString(342)).append("\n\n");
      
            for (i = 0; i < items.length; i++) {
              flags[i] = items[i].isChecked();
              if (flags[i]) {
                buffer.append("- ").append(items[i].getLabel2()).append('\n');
                doit = true;
              }
            }
            // The closing text is appended even when nothing was checked, but in that case the
            // message is never shown.
            buffer.append('\n').append(StringTable.getString(8));
            
            if (doit) {
              if (MessageDialog.askNo(StringTable.getString(617), buffer.toString())) {
                profile.applyFlags(flags);
              }
            }
            
            // done is set whether or not anything was checked or the user agreed, so the
            // confirming command always closes the screen.
            done = true;
            break;
      
          // Index 0 is the first label passed to ItemForm and index 1 the second.
          case 0: // on
            // The rebuild discards any single boxes the user changed before choosing the command;
            // all seven take the new state.
            items = buildCheckItems(true);
            break;
            
          case 1: // off
            items = buildCheckItems(false);
            break;
        }
      }
    }
  }

  /**
   * Always returns seven items in a fixed order. chooseDisplayLayers passes their checked states
   * to profile.applyFlags by this position, so reordering the items changes which flag means what.
   */
  private static CheckBoxItem[] buildCheckItems(boolean enabled) {
    CheckBoxItem[] items = new CheckBoxItem[7];
    
    items[0] = new CheckBoxItem(144, enabled);
    items[1] = new CheckBoxItem(236, enabled);
    items[2] = new CheckBoxItem(354, enabled);
    items[3] = new CheckBoxItem(435, enabled);
    items[4] = new CheckBoxItem(345, enabled);
    items[5] = new CheckBoxItem(296, enabled);
    items[6] = new CheckBoxItem(278, enabled);
    
    return items;
  }

  /**
   * The location tracker's checkForUpdate(true) runs only when runTaskByIdSimple returns true for
   * the ConfirmOptions task; on a false result nothing else happens.
   */
  private void confirmAndEnable() {
    if (BackgroundTask.runTaskByIdSimple(438, new ConfirmOptions())) {
      AppController.getInstance().getLocationTracker().checkForUpdate(true);
    }  
  }
  
  /**
   * Delegates to MenuController.showAbout with no state of its own.
   */
  private static void showAbout() {
  	MenuController.showAbout();
  }
  
  /**
   * Shows MenuController's main menu; no help screen is built here.
   */
  private static void openHelp() {
  	MenuController.showMainMenu();
  }
  
  /**
   * Submenu of point settings. Any AppException5 from a sub-editor leaves this loop and reaches
   * the caller.
   */
  private static void editPoiSettings() throws AppException5 {
    final LabeledValue namesItem = new LabeledValue(456);
    final LabeledValue numbersItem = new LabeledValue(457);
    final LabeledValue placesItem = new LabeledValue(443);
    final LabeledValue routesItem = new LabeledValue(453);
    final LabeledValue levelItem = new LabeledValue(463);
    
    // Display order (places, names, numbers, routes, level) differs from declaration order;
    // dispatch compares by reference, so reordering this array changes only what the user sees.
    final LabeledValue[] items = { 
        placesItem, namesItem, numbersItem, routesItem, levelItem
    };
    // Shown once; each pass of the loop reads the next snapshot from this same Callback.
    final Callback menu = AppController.getInstance().getScreenManager().show(StringTable.getString(464), items);
    
    while (true) {
      MenuEntry result = menu.getSnapshot();
      LabeledValue item = result.target;
      if (null == item) {
        // A null target ends the submenu and returns to the settings menu loop.
        break;
        
      } else if (item == placesItem) {
        editGroups();
        
      } else if (item == namesItem) {
        editPoiNames();
        
      } else if (item == numbersItem) {
        editPoiNumbers();
        
      } else if (item == routesItem) {
        editSavedPlaces();
      } else if (item == levelItem) {
        editPoiVisibility();
      }
    }
  }

  /**
   * The stored level is used directly as an index into the five labels and the chosen index is
   * written back. With no stored value the default 3 preselects the fourth label.
   */
  private static void editPoiVisibility() {
    final ServiceHub profile = AppController.getInstance().getProfileStore();
    final PreferenceRegistry settings = profile.getSettings();
    final String key = "settings.showing.poi.visibilityLevel";
    // The preference is stored as a long and narrowed to int for ChoiceOption.
    final int level = (int) settings.getLong(key, 3);
    
    final String[] labels = { 
        StringTable.getString(461),
        StringTable.getString(459),
        StringTable.getString(460),
        StringTable.getString(458),
        StringTable.getString(462)
    };
    
    final ChoiceOption levelItem = new ChoiceOption(463, labels, level);
    final ItemForm dialog = new ItemForm(463, new MenuEntry2[] { levelItem });
    
    // Any result other than -1 writes the selection, even when it equals the stored level.
    if (-1 != dialog.show()) {
      final int newLevel = levelItem.getSelected();
      settings.putLong(key, newLevel);
    }
  }

  /**
   * Returns names.length + 1 items: slot 0 is the fixed entry that editSavedPlaces treats as
   * adding a name, and slot i + 1 holds names[i]. For names {"A", "B"} it returns three items, and
   * menu index 2 maps back to "B". An empty array gives a single item.
   */
  private static LabeledValue[] buildMenuItems(final String[] names) {
    final LabeledValue[] items = new LabeledValue[names.length + 1];

    items[0] = new LabeledValue(449);
    for (int i = 0; i < names.length; i++) {
      items[i + 1] = new LabeledValue(names[i]);
    }
    return items;
  }
  
  /**
   * Rebuilds the list from the store on every pass, so additions, renames and removals show at
   * once. AppException5 is rethrown, and any other failure ends the editor with an error message.
   */
  private static void editSavedPlaces() throws AppException5 {
    final AppController context = AppController.getInstance();
    final PoiFilterSettings placesStore = context.getProfileStore().getProfileStore();
    
    try {
      String text;
      String filters[] = null;
      LabeledValue items[];

      for (;;) {
        // filters and the menu are built from the same read, so a menu index minus one always
        // points at the matching filter of this pass.
        filters = placesStore.getFilters();
        items = buildMenuItems(filters);

        // A new menu is shown on every pass, and only one snapshot is read from it before the list
        // is rebuilt.
        final Callback menu = context.getScreenManager().show(StringTable.getString(453), items);
        MenuEntry result = menu.getSnapshot();

        // Dispatch uses the index rather than the target, because the items are new objects on
        // every pass.
        int index = result.index;

        // A null target ends the editor; the index is not consulted in that case.
        if (result.target == null) {
          break;
          
        } else if (0 == index) {
          final TextInputItem textInput = new TextInputItem(449, "", 100);
          textInput.setHelp(450);
          
          // A -1 result from the form discards the input and the list is shown again.
          if (-1 != new ItemForm(449, new MenuEntry2[] { textInput }).show()) {
            text = textInput.getText();
            
            // An empty name is stored only after the user confirms it through MessageDialog.ask; any
            // non-empty text is stored without asking.
            if ((!"".equals(text)) || MessageDialog.askNoByKeys(53, 442)) {
              placesStore.addFilter(text);
            }
          }
          
        } else if (0 < index) {
          // index - 1 undoes the extra leading slot added by buildMenuItems.
          text = filters[index - 1];
          final TextInputItem textInput = new TextInputItem(451, text, 100);
          // The form has one extra command; selecting index 0 removes this name, while the
          // confirming result -1 stores the edited text in its place.
          final ItemForm dialog =
              new ItemForm(451, new MenuEntry2[] { textInput }, new String[] { StringTable.getString(452) });
          
          // Any other selected index falls through both branches and leaves the name unchanged.
          if (-1 != dialog.show()) {
            final int action  = dialog.getSelectedIndex();
            
            if (0 == action) {
              placesStore.removeFilter(index - 1);

            } else if (-1 == action) {
              placesStore.setFilter(index - 1, textInput.getText());
            }
          }
        }
      }
    } catch (AppException5 taskException) {
      // AppException5 is rethrown unchanged, so it leaves the editor without the error message
      // shown for other failures.
      throw taskException;
    } catch (Exception e) {
      MessageDialog.showException(StringTable.getString(67) + ' ' + StringTable.getString(316), e);
    }
  }

  /**
   * Reads the limit with a default of 25 and keeps showing the same form until it is cancelled or
   * a value is saved. A negative count shows a message and reopens the form; 0 to 40 is saved at
   * once; above 40 is saved only after askNo returns true. For example, 50 with a declined
   * question reopens the form.
   */
  private static void editPoiNumbers() {
    final ServiceHub profile = AppController.getInstance().getProfileStore();
    final PreferenceRegistry settings = profile.getSettings();
    final int maxPlaces = (int) settings.getLong("settings.showing.poi.numbers", 25);
    int count;

    final IntegerField numberItem = new IntegerField(457, maxPlaces);
    final ItemForm dialog = new ItemForm(457, new MenuEntry2[] { numberItem });
    
    // The loop ends either on -1 from show() or through the break after a save.
    while (-1 != dialog.show()) {
      count = numberItem.getValue();

      if (count < 0) {
        MessageDialog.showMessageKey(408);
        
      } else if (count <= 40 || MessageDialog.askNo("", StringTable.getString(407))) {
        // The count is stored as a long under the same key it was read from.
        settings.putLong("settings.showing.poi.numbers", count);
        break;
      }
    }
  }

  private static void editPoiNames() {
    final ServiceHub profile = AppController.getInstance().getProfileStore();
    final PreferenceRegistry settings = profile.getSettings();
    final String key = "settings.showing.poi.names";
    // A missing preference counts as visible.
    final boolean visible = settings.getBoolean(key, true);
    final CheckBoxItem poiItem = new CheckBoxItem(456, 304, visible);
    final ItemForm dialog = new ItemForm(456, new MenuEntry2[] { poiItem });
    
    // The checked state is written on any result other than -1, whether or not it changed.
    if (-1 != dialog.show()) {
      settings.putBoolean(key, poiItem.isChecked());
    }
  }

  /**
   * Builds labels and flags in entry order, so flag i belongs to entries[i]; applySelection
   * depends on that same order when writing the flags back.
   */
  private static FlagChoiceItem buildSelectionItem(final PoicBlock group) {
    final Entry[] entries = group.getEntries();
    final int length = entries.length;
    final String[] labels = new String[length];
    final boolean[] flags = new boolean[length];
    
    for (int i = 0; i < length; i++) {
      final Entry entry = entries[i];
      labels[i] = entry.getName();
      flags[i] = entry.isEnabled();
    }
    
    return new FlagChoiceItem(group.getName(), labels, flags);
  }

  /**
   * Each label is the group name followed by enabled and total entry counts. A group with five
   * entries of which two are enabled shows as its name followed by " (2/5)". Item i stands for
   * groups[i], which editGroups relies on when it indexes groups with result.index.
   */
  private static LabeledValue[] buildGroupItems(final PoicBlock[] groups) {
    final LabeledValue[] items = new LabeledValue[groups.length];
    
    for (int i = 0; i < groups.length; i++) {
      final PoicBlock group = groups[i];
      final Entry[] entries = group.getEntries();
      int enabled = 0;
      
      for (int j = 0; j < entries.length; j++) {
        if (entries[j].isEnabled()) {
          enabled++;
        }
      }
      
      String name = group.getName() + " (" + enabled + '/' + entries.length + ')';
      items[i] = new LabeledValue(name);
    }
    
    return items;
  }

  /**
   * selected must have at least as many elements as the group has entries; element i is written to
   * entry i.
   */
  private static void applySelection(final PoicBlock group, final boolean[] selected) {
    final Entry[] entries = group.getEntries();
    
    for (int i = 0; i < entries.length; i++) {
      final Entry entry = entries[i];
      entry.setEnabled(selected[i]);
    }
  }
  
  /**
   * Builds the form from optional items: the hands-free and volume items are added only when their
   * builders return non-null, while the places and dangerous-places items are always present. A
   * positive result from showSequence runs every save helper; they ignore null or unchanged items,
   * so omitted items are skipped.
   */
  private void editGeneralSettings() {
    final Vector items = new Vector();
    final AppController context = AppController.getInstance();
    final SoundPlayer worker = context.getWorker();
    final ServiceHub profile = context.getProfileStore();
    final PreferenceRegistry settings = profile.getSettings();
    // The sound list comes from the same profile store through getResultStore; its order defines
    // the flags of the places item.
    final SoundPreferences placeList = AppController.getInstance().getProfileStore().getResultStore();
    
    final CheckBoxItem handsFreeItem = buildRoamingItem(context);
    if (null != handsFreeItem) {
      items.addElement(handsFreeItem);
    }

    final VolumeItem soundItem = buildVolumeItem(context);
    if (null != soundItem) {
      items.addElement(soundItem);
    }

    final FlagChoiceItem placesItem = buildPlacesItem(placeList);
    items.addElement(placesItem);

    final CheckBoxItem dangerousPlacesItem = new CheckBoxItem(66, 304, settings.getBoolean("user.dangerous_places_warn", true));
    items.addElement(dangerousPlacesItem);

    final MenuEntry2[] elements = new MenuEntry2[items.size()];
    items.copyInto(elements);

    final ItemForm dialog = new ItemForm(618, elements);
    // Only a result above 0 saves anything; zero and negative results drop every change.
    final int result = dialog.showSequence();

    if (0 < result) {
      applyHandsFree(worker, handsFreeItem);
      saveSoundVolume(settings, soundItem, worker);

      // savePlaces is false only when setSoundStates reports failure; the question is shown, its
      // answer is ignored, and the remaining save still runs.
      if (!savePlaces(placeList, placesItem)) {
        MessageDialog.askNoByKeys(103, 115);
      }
      
      saveDangerousPlacesWarn(settings, dangerousPlacesItem);
    }
  }
  

  /**
   * labels and flags follow the order of getDefaultSounds, and savePlaces later passes the flags
   * back to setSoundStates in that same order.
   */
  private FlagChoiceItem buildPlacesItem(final SoundPreferences placeList) {
    final int[] sounds = placeList.getDefaultSounds();
    final String[] labels = new String[sounds.length];
    final boolean[] flags = new boolean[sounds.length];

    for (int i = 0; i < sounds.length; i++) {
      labels[i] = placeList.getSoundName(sounds[i]);
      flags[i] = placeList.isSoundEnabled(sounds[i]);
    }

    final FlagChoiceItem selectionItem = new FlagChoiceItem(StringTable.getString(472), labels, flags);
    selectionItem.setHelp(473);
    return selectionItem;
  }

  /**
   * Edits which entries of each group are enabled and saves the whole group array after each
   * change. When the store starts empty it first tries to fill it, then gives up with a message if
   * it is still empty. AppException5 passes through to the caller; any other exception ends the
   * editor with an error message.
   */
  private static void editGroups() {
    final AppController context = AppController.getInstance();

    try {
      RouteGroups groupStore = context.getProfileStore().getStatsStore();
      PoicBlock[] groups = groupStore.getGroups();
      int group = 0;
      
      if (0 == groups.length) {
        // Without stored account values the activation check runs, and the store is re-read only
        // when that check returns something other than -1.
        if (!AccountManager.getInstance().hasValues()) {
          if (-1 != Launcher.checkActivationStatus()) {
            groupStore = context.getProfileStore().getStatsStore();
            groups = groupStore.getGroups();
          }
          
        } else {
          // With account values present, the sync task runs and the store is re-read whatever the
          // task returns.
          BackgroundTask.runTaskByIdSimple(90, new SyncRequestHandler());
          groupStore = context.getProfileStore().getStatsStore();
          groups = groupStore.getGroups();
        }
        
        // This second check decides whether the editor opens at all after the attempts above.
        if (0 == groups.length) {
          MessageDialog.showMessageKey(267);
          return;
        }
      }
      
      for (;;) {
        // New commands are made on every pass; the checks below compare result.command against
        // these exact objects, so they must be the ones passed to showWithMenu.
        final Command okCommand = new Command(StringTable.getString(446), Command.ITEM, 100);
        final Command cancelCommand = new Command(StringTable.getString(444), Command.ITEM, 100);
        // Labels are rebuilt each pass, so the enabled counts reflect the last save.
        final LabeledValue[] items = buildGroupItems(groups);
        
        final Callback menu = context.getScreenManager().showWithMenu(StringTable.getString(443),
                                                        items, new Command[] { okCommand, cancelCommand } );
        // group holds the index chosen on the previous pass, 0 at first.
        menu.setLevel(group);
  
        MenuEntry result = menu.getSnapshot();
        if (null == result.target) {
          break;
        } else {
          // result.index indexes groups directly, since buildGroupItems made one item per group in
          // array order.
          group = result.index;
          
          // A plain selection with neither command opens the entry form for that group.
          if (result.command != okCommand && result.command != cancelCommand) {
            final PoicBlock selectedGroup = groups[group];
            final FlagChoiceItem selectionItem = buildSelectionItem(selectedGroup);
            
            // The two extra labels become indexes 0 and 1: index 0 enables every entry of the
            // group and index 1 disables them, while the confirming result -1 applies the
            // individual flags.
            final ItemForm dialog = new ItemForm(448, new MenuEntry2[] { selectionItem }, new String[] { StringTable.getString(447), StringTable.getString(445) } );
            
            if (-1 != dialog.show()) {
              final int action = dialog.getSelectedIndex();
              
              switch (action) {
                case -1:
                	applySelection(selectedGroup, selectionItem.getFlags());
                  break;
                  
                case 0:
                case 1:
                  // value is true only for index 0, so the same loop serves both commands.
                  final boolean value = 0 == action;
                  final Entry[] entries = selectedGroup.getEntries();
                  for (int i = 0; i < entries.length; i++) {
                    final Entry entry = entries[i];
                    entry.setEnabled(value);
                  }
                  break;
              }
              
              // The array is stored and saved after every non-cancel result, including selected
              // indexes that match no case and change nothing.
              groupStore.setGroups(groups);
              groupStore.save();
            }
          } else if (group < groups.length) {
            // the two commands switch every entry of every group on or off
            final boolean all = result.command == okCommand;
            
            // Each group gets a new array filled with the same state, so applySelection turns all
            // of its entries on or off.
            for (int i = 0; i < groups.length; i++) {
              final PoicBlock newgroup = groups[i];
              final int length = newgroup.getEntries().length;
              final boolean[] states = new boolean[length];
              
              for (int j = 0; j < length; j++) {
                states[j] = all;
              }
              applySelection(newgroup, states);
            }
            
            // One save covers all groups after the loop.
            groupStore.setGroups(groups);
            groupStore.save();
          }
        }
      }

    } catch (AppException5 taskException) {
      throw taskException;

    } catch (Exception e) {
      MessageDialog.showException(StringTable.getString(67) + ' ' + StringTable.getString(316), e);
    }
  }

  /**
   * Reassigns every item field on each call and adds them in the order back, options, optional
   * debug, help, exit, info, close. The returned Callback is the menu whose snapshots
   * handleMenuSelection matches against these fields.
   */
  private Callback buildMainMenu() {
    final Vector items = new Vector();
    final AppController context = AppController.getInstance();

    backItem = new LabeledValue(319);
    items.addElement(backItem);

    optionsItem = new LabeledValue(435);
    items.addElement(optionsItem);

    if (context.hasEngine()) {
      debugItem = new LabeledValue(421);
      items.addElement(debugItem);
    }

    helpItem = new LabeledValue(50);
    items.addElement(helpItem);

    exitItem = new LabeledValue(143);
    items.addElement(exitItem);

    infoItem = new LabeledValue(171);
    items.addElement(infoItem);

    closeItem = new LabeledValue(437);
    items.addElement(closeItem);

    final LabeledValue[] menu = new LabeledValue[items.size()];
    items.copyInto(menu);

    return context.getScreenManager().show(StringTable.getString(402), menu);
  }

  /**
   * Labels come from the trip-type records in their stored order, and the preselected index is the
   * record whose value equals the stored trip type (default 0). With record values {0, 2, 5} and a
   * stored 5, choice is 2. If no record matches, index 0 is used; if several match, the last one
   * wins.
   */
  private static ChoiceOption buildTripTypeItem(final int message) {
    final ServiceHub profile = AppController.getInstance().getProfileStore();
    final PreferenceRegistry settings = profile.getSettings();
    final RecordTable tripTypes = profile.getRating();
    final int type = (int) settings.getLong("user.trip_type", 0);
    final TrptMessage[] kinds = tripTypes.getRecords();
    final String[] labels = new String[kinds.length];
    
    int choice = 0;
    
    for (int i = 0; i < kinds.length; i++) {
      final TrptMessage kind = kinds[i];
      labels[i] = kind.message;
      if (kind.value == type) {
        choice = i;
      }
    }

    return new ChoiceOption(message, labels, choice);
  }

  /**
   * Writes on every call with no null or change check, passing the selected index narrowed to a
   * byte; the settings argument is not used.
   */
  private static void saveTransportMode(final AppController context, final PreferenceRegistry settings, final ChoiceOption item) {
    context.getGaugeHandler().setMode((byte) item.getSelected());
  }
  
  /**
   * The stored flag and the navigator's pauseSession call both receive the same checked state.
   */
  private static void saveRoaming(final AppController context, final PreferenceRegistry settings, final CheckBoxItem item) {
    if (null != item && item.isChanged()) {
      settings.putBoolean("user.roaming.gprs", item.isChecked());
      
      context.getNavigator().pauseSession(item.isChecked());
    }
  }
  
  /**
   * Maps the selected index back to a record value by reading the records again, so they must be
   * in the order buildTripTypeItem used. Selecting index 1 of values {0, 2, 5} stores 2. The value
   * goes through the profile's own settings, not the settings argument.
   */
  private static void saveTripType(final PreferenceRegistry settings, final ChoiceOption item) {
    if (null != item && item.isChanged()) {
      final ServiceHub profile = AppController.getInstance().getProfileStore();
      final RecordTable tripTypes = profile.getRating();
      final int index = item.getSelected();
      final long tripType = tripTypes.getRecords()[index].value;
      profile.getSettings().putLong("user.trip_type", tripType);
    }
  }

  /**
   * Needs a non-null, changed item and a non-null worker. The state is stored as a long, 1 for on
   * and 0 for off, not as a boolean.
   */
  private static void applyHandsFree(final SoundPlayer worker, final CheckBoxItem item) {
    if (null != item && item.isChanged() && null != worker) {
      final boolean handsFree = item.isChecked();
      worker.setHandsFree(handsFree);
      final ServiceHub profile = AppController.getInstance().getProfileStore();
      final PreferenceRegistry settings = profile.getSettings();
      settings.putLong("user.hands-free", (handsFree ? 1 : 0));
    }
  }

  private static void saveAutoSending(final PreferenceRegistry settings, final CheckBoxItem item) {
    if (null != item && item.isChanged()) {
      settings.putBoolean("user.auto_sending_points", item.isChecked());
    }
  }
  
  private static void saveMapScale(final AppController context, final PreferenceRegistry settings, final VolumeItem item) {
    if (null != item && item.isChanged()) {
      // Only a changed value reaches the gauge handler, and refresh() is called after
      // setBrightness.
      final BacklightController mapView = context.getGaugeHandler();
      // The item holds tenths, so a value of 7 becomes a brightness of 70.
      mapView.setBrightness(item.getValue() * 10);
      mapView.refresh();
    }
  }

  private static void saveBgMapVisible(final AppController context, PreferenceRegistry settings,
                                       final CheckBoxItem item) {
    if (null != item && item.isChanged()) {
      final boolean visible = item.isChecked();
      
      // The flag is stored before the map layer is updated in either branch.
      settings.putBoolean("user.bgmap_visible", visible);
      
      if (visible) {
        // Turning the background map on starts a searchBy with a fixed key; turning it off clears
        // the primary tile instead.
        context.getMapLayer().searchBy("nx.bgmap.0");
        
      } else {
        context.getMapLayer().clearPrimaryTile();
      }
    }
  }
  
  private static void saveDayNightSwitching(final AppController context, PreferenceRegistry settings,
                                            final CheckBoxItem item) {
    if (null != item && item.isChanged()) {
      final boolean autoNighty = item.isChecked();
      
      // The stored flag and the timer always change together: on schedules the day/night switcher,
      // off unschedules it.
      settings.putBoolean("user.day_night_switching", autoNighty);
      
      if (autoNighty) {
        context.getTimer().schedule(context.getDayNightSwitcher());
        
      } else {
        context.getTimer().unschedule(context.getDayNightSwitcher());
      }
    }
  }

  /**
   * Only stores the flag; no view is updated here.
   */
  private static void save3dView(final AppController context, final CheckBoxItem item) {
    if (null != item && item.isChanged()) {
      final ServiceHub profile = context.getProfileStore();
      final PreferenceRegistry settings = profile.getSettings();
      settings.putBoolean("user.3d_view", item.isChecked());
    }
  }
  
  /**
   * Flips the stored flag; a missing value counts as true, so the first toggle stores false. No
   * view is updated here.
   */
  public static void toggle3dView() {
    final AppController context = AppController.getInstance();
    final ServiceHub profile = context.getProfileStore();
    final PreferenceRegistry settings = profile.getSettings();
    
    settings.putBoolean("user.3d_view", !settings.getBoolean("user.3d_view", true));
  }

  private static void saveAutoServerConnection(final PreferenceRegistry settings,
                                               final CheckBoxItem item) {
    if (null != item && item.isChanged()) {
      settings.putBoolean("user.auto.server.connection", item.isChecked());
    }
  }
  
  private static void saveAutoUpdate(final PreferenceRegistry settings, final CheckBoxItem item) {
    if (null != item && item.isChanged()) {
      settings.putBoolean("user.auto.update", item.isChecked());
    }
  }

  /**
   * The selected index itself is stored as a long.
   */
  private static void saveBbProvider(final PreferenceRegistry settings, final ChoiceOption item) {
    if (null != item && item.isChanged()) {
      settings.putLong("bb.provider", item.getSelected());
    }
  }
  
  private static void saveDangerousPlacesWarn(final PreferenceRegistry settings, final CheckBoxItem item) {
    if (null != item && item.isChanged()) {
      settings.putBoolean("user.dangerous_places_warn", item.isChecked());
    }
  }
  
  /**
   * Returns true when there is nothing to save, so false means only that setSoundStates reported
   * failure.
   */
  private static boolean savePlaces(final SoundPreferences placeList, final FlagChoiceItem item) {
    if (null != item && item.isChanged()) {
      return placeList.setSoundStates(item.getFlags());
    }
    
    return true;
  }

  private static void saveSoundVolume(final PreferenceRegistry settings, final VolumeItem item,
                                      final SoundPlayer worker) {
    if (null != item && item.isChanged()) {
      // The slider value is multiplied by ten once, and that same number is stored and handed to
      // the worker.
      final int volume = item.getValue() * 10;
      settings.putLong("sound.volume", volume);
      worker.setVolume(volume);
    }
  }

  /**
   * Same effect as the (settings, key, item) overload below; only the parameter order differs,
   * which picks the overload at each call site.
   */
  private static final void saveFlag(final PreferenceRegistry settings, final CheckBoxItem item,
                                     final String flag) {
    if (null != item && item.isChanged()) {
      settings.putBoolean(flag, item.isChecked());
    }
  }

  /**
   * Standalone volume dialog. Does nothing when buildVolumeItem returns null; otherwise a result
   * above 0 with a changed slider applies the volume to the worker first and then stores it.
   */
  public static void applySoundVolume() {
    final AppController context = AppController.getInstance();
    final VolumeItem soundItem = buildVolumeItem(context);
    
    if (null != soundItem) {
      final ItemForm dialog = new ItemForm(618, new MenuEntry2[] { soundItem });
      if (dialog.show() > 0) {
        if (soundItem.isChanged()) {
          final int volume = soundItem.getValue() * 10;
          context.getWorker().setVolume(volume);
          context.getProfileStore().getSettings().putLong("sound.volume", volume);
        }
      }
    }
  }

  /**
   * Three labels with the current gauge-handler mode as the preselected index; saveTransportMode
   * later writes the chosen index back as a byte. The help text joins two strings with a newline.
   */
  public static ChoiceOption buildProfileChoice() {
    final AppController context = AppController.getInstance();
    final byte mode = context.getGaugeHandler().getMode();
    final String[] labels = new String[] { StringTable.getString(303), StringTable.getString(304), StringTable.getString(17) };
    final ChoiceOption profileItem = new ChoiceOption(622, labels, mode);
    final StringBuffer info = new StringBuffer();
    
    info.append(StringTable.getString(623)).append('\n').append(StringTable.getString(619));
    profileItem.setHelp(info.toString());
    
    return profileItem;
  }
  
  /**
   * Returns null unless test mode is on and a worker exists, like the hands-free item. The slider
   * runs in steps of ten, so a volume of 73 shows as 7 and is saved back as 70.
   */
  private static VolumeItem buildVolumeItem(final AppController context) {
    VolumeItem volumeItem = null;

    final SoundPlayer worker = context.getWorker();

    if (null != worker && SettingsAccess.isTestMode()) {
      // Integer division drops the units digit, and the third argument sets the slider's range in
      // these steps.
      volumeItem = new VolumeItem(626, worker.getVolume() / 10, 10);
      volumeItem.setHelp(624);
    }
    
    return volumeItem;
  }
  
  private static VolumeItem buildOptionalVolumeItem(final AppController context) {
    return null;
  }
  
  /**
   * Builds the hands-free checkbox from the worker's current state, or returns null when there is
   * no worker; callers skip a null item.
   */
  private static CheckBoxItem buildRoamingItem(final AppController context) {
    final SoundPlayer worker = context.getWorker();
    
    if (null != worker) {
      final CheckBoxItem handsFreeItem = new CheckBoxItem(156, 304, worker.getHandsFree());
      handsFreeItem.setHelp(157);
      return handsFreeItem;
      
    } else {
      return null;
    }
  }

  /**
   * Preselects index 0 when PaletteStore.isNeedingDefaults() is true and 1 otherwise;
   * applyMapStyle maps 0 to clearing recent colors and any other index to saving them.
   */
  private static ChoiceOption buildMapStyleItem() {
    String[] labels;
    int selection;
    
    labels = new String[] { StringTable.getString(307), StringTable.getString(305) };
    selection = PaletteStore.isNeedingDefaults() ? 0 : 1;
    
    final ChoiceOption mapStyleItem =
        new ChoiceOption(306, labels, selection);
    final StringBuffer info = new StringBuffer();
    
    info.append(StringTable.getString(466));
    
    mapStyleItem.setHelp(info.toString());
    
    return mapStyleItem;
  }

  /**
   * Shows one menu and loops until a null target, running the editor for each chosen item and then
   * showing the menu again. AppException5 from editPoiSettings is not caught here and leaves the
   * loop.
   */
  public void showSettingsMenu() throws AppException5 {
    final AppController context = AppController.getInstance();
    final LabeledValue advancedItem = new LabeledValue(436);
    final LabeledValue gpsItem = new LabeledValue(424);
    final LabeledValue behaviorItem = new LabeledValue(423);
    final LabeledValue modesItem = new LabeledValue(431);
    final LabeledValue mapItem = new LabeledValue(464);
    final LabeledValue routingItem = new LabeledValue(428);
    final LabeledValue tripTypeItem = new LabeledValue(562);
    final LabeledValue chooseItem = new LabeledValue(617);
    final LabeledValue preferencesItem = new LabeledValue(284);
    
    final LabeledValue[] menu = { 
        advancedItem, behaviorItem, modesItem, mapItem, routingItem, tripTypeItem, preferencesItem, chooseItem
    };

    // Shown once; every pass reads the next snapshot from this Callback.
    final Callback menuDialog = context.getScreenManager().show(StringTable.getString(435), menu);

    while (true) {
      MenuEntry result = menuDialog.getSnapshot();
      LabeledValue item = result.target;
      
      if (null == item) {
        break;

      } else if (item == advancedItem) {
        editGeneralSettings();

      } else if (item == modesItem) {
        editDisplayModes();
        
      } else if (item == behaviorItem) {
        editBehaviorSettings();

      } else if (item == mapItem) {
        editPoiSettings();

      } else if (item == routingItem) {
        editMapOptions();
        
      } else if (item == gpsItem) {
        editGpsOptions();
        
      } else if (item == chooseItem) {
        // The profile store is passed in so that applyFlags acts on it after confirmation.
        chooseDisplayLayers(context.getProfileStore());
        
      } else if (item == tripTypeItem) {
        editRoutingOptions();
        
      } else if (item == preferencesItem) {
        editPreferences();
      }
    }
  }
  
  /**
   * A three-item submenu that loops until a null target. The first item opens the trip-type dialog
   * with force set, the second opens the check for the "user.autorerouting_enabled" flag, and the
   * third opens the one for "user.european_autorerouting_enabled".
   */
  private void editRoutingOptions() {
    final AppController context = AppController.getInstance();
    final LabeledValue autorerouting = new LabeledValue(552);
    new LabeledValue(558);
    final LabeledValue avoidPayedRoads = new LabeledValue(16);
    final LabeledValue tripType = new LabeledValue(119);
    final LabeledValue[] items = new LabeledValue[] { autorerouting,
    	  avoidPayedRoads,
    	  tripType 
    };
    
    final Callback menu = context.getScreenManager().show(StringTable.getString(562), items);
    while (true) {
      final MenuEntry result = menu.getSnapshot();
      final LabeledValue chosenItem = result.target;
      if (null == chosenItem) {
        break;
      } else if (chosenItem == autorerouting) {
    	  // force is true, so the dialog opens even when its stored enable flag is off.
    	  showTripTypeDialog(true);
      } else if (chosenItem == avoidPayedRoads) {
		toggleAutoRerouting();
      } else if (chosenItem == tripType) {
        toggleEuropeanRerouting();
      }
    }
  }
  
  /**
   * Shows the dialog only when the stored flag (default true) is set or force is true. Returns
   * false only when the dialog was shown and cancelled with -1; it returns true when nothing was
   * shown, when the result is 0 (nothing saved), and after saving.
   */
  public static boolean showTripTypeDialog(boolean force)
  {
	  final AppController context = AppController.getInstance();
	  final ServiceHub profile = context.getProfileStore();
	    final PreferenceRegistry settings = profile.getSettings();
	    final boolean enabled = settings.getBoolean("user.trip_type_dialog_enabled", true);
	    if (enabled || force) {
	      final ChoiceOption tripTypeItem = buildTripTypeItem(261);
	      // This checkbox mirrors the flag that gates the dialog; unchecking it and confirming
	      // stores false, so later calls without force skip the dialog.
	      final CheckBoxItem tripDialogItem =
	          buildFlagItem(settings, "user.trip_type_dialog_enabled", "");
	      
	      final ItemForm dialog =
	          new ItemForm(562, new MenuEntry2[] { tripTypeItem, tripDialogItem });
	      final int result = dialog.show();
	      
	      if (-1 == result) {
	        return false;
	      }
	      if (result > 0) {
	        saveTripType(settings, tripTypeItem);
	        saveFlag(settings, "user.trip_type_dialog_enabled", tripDialogItem);
	      }
	    }
	    return true;
  }
  
  public static void toggleAutoRerouting()
  {
	  final AppController context = AppController.getInstance();
	  final MapController presenter = context.getMapLayer();
	  final ServiceHub profile = context.getProfileStore();
	    final PreferenceRegistry settings = profile.getSettings();
	    // Preselected from "user.autorerouting_enabled", default true.
	    final CheckBoxItem avoidPayedRoadsItem = new CheckBoxItem(16,
                304,
                settings.getBoolean("user.autorerouting_enabled", true));
	    	      final int result = new ItemForm(562, new MenuEntry2[] { avoidPayedRoadsItem }).show();
	      // Both the stored flag and the map layer's setRestricted change only for a result above
	      // 0 with a changed box.
	      if (result > 0) {
	        if (avoidPayedRoadsItem.isChanged()) {
	              settings.putBoolean("user.autorerouting_enabled", avoidPayedRoadsItem.isChecked());
	              presenter.setRestricted(avoidPayedRoadsItem.isChecked());
	        }
	      }
  }
  
  public static void toggleEuropeanRerouting()
  {
	  final AppController context = AppController.getInstance();
	  final MapController presenter = context.getMapLayer();
	  final ServiceHub profile = context.getProfileStore();
	    final PreferenceRegistry settings = profile.getSettings();
	    // Preselected from "user.european_autorerouting_enabled", default false.
	    final CheckBoxItem avoidPayedRoadsItem = new CheckBoxItem(119,
                304,
                settings.getBoolean("user.european_autorerouting_enabled", false));
	    	      final int result = new ItemForm(562, new MenuEntry2[] { avoidPayedRoadsItem }).show();
	      // Only a result above 0 with a changed box stores the flag and calls setGpsEnabled with
	      // the same value.
	      if (result > 0) {
	        if (avoidPayedRoadsItem.isChanged()) {
	              settings.putBoolean("user.european_autorerouting_enabled", avoidPayedRoadsItem.isChecked());
	              presenter.setGpsEnabled(avoidPayedRoadsItem.isChecked());
	        }
	      }
  }
  
  /**
   * The checkbox starts from "settings.trip.avoidpaidroads", default false.
   */
  private static CheckBoxItem buildAvoidPaidRoadsItem(final PreferenceRegistry settings) {
    final CheckBoxItem avoidPayedRoadsItem = new CheckBoxItem(559,
                                                        304,
                                                        settings.getBoolean("settings.trip.avoidpaidroads", false));
    return avoidPayedRoadsItem;
  }
  
  private static void saveAvoidPaidRoads(final PreferenceRegistry settings, final CheckBoxItem avoidPayedRoads) {
    if (null != avoidPayedRoads && avoidPayedRoads.isChanged()) {
      settings.putBoolean("settings.trip.avoidpaidroads", avoidPayedRoads.isChecked());
    }
  }
  
	
	/**
	 * Shows a background-map checkbox, an auto-zoom checkbox and the map-style choice in one form.
	 * A positive result from showSequence applies all three; only the auto-zoom save writes
	 * without a change check.
	 */
	private void editMapOptions() {
    final AppController context = AppController.getInstance();
    final ServiceHub profile = context.getProfileStore();
    final PreferenceRegistry settings = profile.getSettings();
    Vector items = new Vector();
    
		CheckBoxItem visibleItem = new CheckBoxItem(33,
		                                      34,
		                                      settings.getBoolean("user.bgmap_visible", true));
		visibleItem.setHelp(35);
		items.addElement(visibleItem);
		
		CheckBoxItem autoZoomItem = new CheckBoxItem(23,
		                                       422,
		                                       settings.getBoolean("settings.auto.zoom", true));
		items.addElement(autoZoomItem);
		
		ChoiceOption mapStyleItem = buildMapStyleItem();
		items.addElement(mapStyleItem);
		
		final MenuEntry2[] elements = new MenuEntry2[items.size()];
		items.copyInto(elements);

		final ItemForm dialog = new ItemForm(428, elements);
		final int result = dialog.showSequence();

		if (0 < result) {
		  // The background-map save updates both the stored flag and the map layer.
		  saveBgMapVisible(AppController.getInstance(), settings, visibleItem);
		  saveAutoZoom(settings, autoZoomItem);
		  // applyMapStyle acts only when the style changed and always shows a message afterwards.
		  applyMapStyle(mapStyleItem);
		}
  }

  /**
   * A missing preference counts as true. The label is given as a string; the second text is read
   * from the string table.
   */
  private static CheckBoxItem buildFlagItem(final PreferenceRegistry settings, final String key, final String label) {
    final boolean flag = settings.getBoolean(key, true);
    final CheckBoxItem item = new CheckBoxItem(label, StringTable.getString(406), flag);
    return item;
  }
	
	/**
	 * Writes nothing for a null or unchanged item.
	 */
	private static void saveFlag(final PreferenceRegistry settings, final String key, final CheckBoxItem item) {
    if (null != item && item.isChanged()) {
      settings.putBoolean(key, item.isChecked());
    }
  }
	
  /**
   * Writes the checked state on every call, changed or not.
   */
  private void saveAutoZoom(PreferenceRegistry settings, CheckBoxItem item) {
  	settings.putBoolean("settings.auto.zoom", item.isChecked());
  }

  /**
   * Shows the sending, server-connection, roaming and update checkboxes; a positive showSequence
   * result runs the save helpers, each of which skips unchanged items.
   */
  private void editBehaviorSettings() {
    final AppController context = AppController.getInstance();
    final ServiceHub profile = context.getProfileStore();
    final PreferenceRegistry settings = profile.getSettings();
    
    Vector items = new Vector();

    // Defaults to true when the preference is missing; the roaming item below defaults to false.
    final CheckBoxItem sendItem = new CheckBoxItem(22, 304, settings.getBoolean("user.auto_sending_points", true)); 
    items.addElement(sendItem);

    final CheckBoxItem availItem = new CheckBoxItem(300, 304, settings.getBoolean("user.position_sending", true));
    availItem.setHelp(301);
    
    final CheckBoxItem serverItem = new CheckBoxItem(432, 422, settings.getBoolean("user.auto.server.connection", true));
    serverItem.setHelp(433);
    items.addElement(serverItem);
    
    final CheckBoxItem roamingItem = new CheckBoxItem(429, 422, settings.getBoolean("user.roaming.gprs", false));
    roamingItem.setHelp(430);
    items.addElement(roamingItem);
    
    final CheckBoxItem updateItem = new CheckBoxItem(420, 422, settings.getBoolean("user.auto.update", true));
    items.addElement(updateItem);
    
    final int bbProvider = (int) settings.getLong("bb.provider", 2L);
    final ChoiceOption bbItem = 
      new ChoiceOption(40, new String[] { StringTable.getString(37), StringTable.getString(38), StringTable.getString(39) }, bbProvider);
    
    final MenuEntry2[] elements = new MenuEntry2[items.size()];
    items.copyInto(elements);

    final ItemForm dialog = new ItemForm(423, elements);
    final int result = dialog.showSequence();

    if (0 < result) {
      saveAutoSending(settings, sendItem);
      saveFlag(settings, availItem, "user.position_sending");
      saveAutoServerConnection(settings, serverItem);
      // Besides storing the flag, saveRoaming pauses or resumes the navigator's session with the
      // same value.
      saveRoaming(AppController.getInstance(), settings, roamingItem);
      saveAutoUpdate(settings, updateItem);
      saveBbProvider(settings, bbItem);
    }
  }

  public void editGpsOptions() {
    final AppController context = AppController.getInstance();
    final ServiceHub profile = context.getProfileStore();
    final PreferenceRegistry settings = profile.getSettings();
		// A missing "user.auto_gps" value counts as true.
		final CheckBoxItem autoGpsItem = new CheckBoxItem(20, 304, settings.getBoolean("user.auto_gps", true));
		autoGpsItem.setHelp(21);
		final ItemForm dialog = new ItemForm(424, new MenuEntry2[] { autoGpsItem });
		int result = dialog.showSequence();
		// The flag is written only for a positive result and a changed box.
		if (0 < result) {
		  saveFlag(settings, autoGpsItem, "user.auto_gps");
		}
  }

  /**
   * Builds a form from the mode choice, the day/night checkbox and the 3D checkbox, adding
   * optional items only when their builders return non-null. A positive showSequence result runs
   * the save helpers; the mode is written on every save, changed or not.
   */
  public void editDisplayModes() {
    final AppController context = AppController.getInstance();
    final ServiceHub profile = context.getProfileStore();
    final PreferenceRegistry settings = profile.getSettings();
 
    final Vector items = new Vector();

    // buildProfileChoice always returns an item, so this check always passes.
    final ChoiceOption mapStyleItem = buildProfileChoice();
    if (null != mapStyleItem) {
      items.addElement(mapStyleItem);
    }
    
    final VolumeItem soundItem = buildOptionalVolumeItem(context);
    if (null != soundItem) {
      items.addElement(soundItem);
    }
    
    final CheckBoxItem nightyItem = 
        new CheckBoxItem(19, 304, settings.getBoolean("user.day_night_switching", true));
    nightyItem.setHelp(18);
    items.addElement(nightyItem);
  
    final CheckBoxItem mapItem = 
        new CheckBoxItem(419, 422, settings.getBoolean("user.3d_view", true));
    items.addElement(mapItem);
    
    final MenuEntry2[] elements = new MenuEntry2[items.size()];
    items.copyInto(elements);

    final ItemForm dialog = new ItemForm(431, elements);
    final int result = dialog.showSequence();

    if (0 < result) {
      // saveTransportMode has no null check, which works here because buildProfileChoice always
      // returns an item.
      saveTransportMode(context, settings, mapStyleItem);
      saveMapScale(context, settings, soundItem);
      // This may schedule or unschedule the day/night switcher on the timer, besides storing the
      // flag.
      saveDayNightSwitching(context, settings, nightyItem);
      save3dView(context, mapItem);
    }
  }
  
  /**
   * Style 0 clears recent colors; any other style saves them and shows a warning if saving fails.
   * The message shown afterwards appears in both cases, but only when the choice changed.
   */
  private static void applyMapStyle(final ChoiceOption item) {
    if (null != item && item.isChanged()) {
      final int style = item.getSelected();
      
      if (0 == style) {
        PaletteStore.clearRecentColors();
        
      } else {
        if (!PaletteStore.saveRecentColors()) {
          MessageDialog.showWarningKey(316);
        }
      }
      
      MessageDialog.showMessageKey(466);
    }
  }
  
  /**
   * Shows only the trip-type choice; a result above 0 maps the chosen index back to a record value
   * through saveTripType.
   */
  public static void editTripType() {
    final AppController context = AppController.getInstance();
    final ServiceHub profile = context.getProfileStore();
    final PreferenceRegistry settings = profile.getSettings();
    final ChoiceOption tripTypeItem = buildTripTypeItem(261);
    final CheckBoxItem avoidPayedRoadsItem = buildAvoidPaidRoadsItem(settings);
    
    ItemForm dialog;
    
    dialog = new ItemForm(562, new MenuEntry2[] { tripTypeItem });
    
    final int result = dialog.show();
    // A result of 0 or -1 saves nothing.
    if (result > 0) {
      saveTripType(settings, tripTypeItem);
      saveAvoidPaidRoads(settings, avoidPayedRoadsItem);
    }
  }

  public void editPreferences() {
    final AppController context = AppController.getInstance();
    
    final LabeledValue languageItem = new LabeledValue(403);
    final LabeledValue unitsItem = new LabeledValue(541);
    final LabeledValue musicItem = new LabeledValue(308);

    final Vector items = new Vector();
    
    items.addElement(languageItem);
    
    final LabeledValue[] menu = new LabeledValue[items.size()];
    items.copyInto(menu);

    // The menu is shown once and read again on every pass; a null target returns to the settings
    // menu.
    final Callback menuDialog = context.getScreenManager().show(StringTable.getString(284), menu);

    while (true) {
      MenuEntry result = menuDialog.getSnapshot();
      LabeledValue item = result.target;
      
      if (null == item) {
        break;

      } else if (item == languageItem) {
        editLanguage();
        
      } else if (item == unitsItem) {
        editUnitSystem();
        
      } else if (item == musicItem) {
        // Passes a fixed argument to the platform's launch call.
        context.getPlatform().launch(3);
      }
    }
  }

  /**
   * isCloseConfirm() true preselects index 0, and choosing index 0 writes true back through
   * setCloseConfirm. Returns true only when the form was not cancelled and the setter did not
   * throw.
   */
  private static boolean editLanguage() {
    final AppController context = AppController.getInstance();
    final boolean russian = context.isCloseConfirm();

    final ChoiceOption languageItem = new ChoiceOption(404, 
        new String[] { StringTable.getString(686), StringTable.getString(262) },
        russian ? 0 : 1);
    
    final ItemForm dialog = new ItemForm(404, new MenuEntry2[] { languageItem });
    final int result = dialog.show();

    if (-1 != result) {
      try {
        // An exception from the setter is caught and reported only through the false return value.
        context.setCloseConfirm(0 == languageItem.getSelected());
        return true;

      } catch (Exception e) {
        return false;
      }
    }
    
    return false;
  }
  
  /**
   * The stored index is shown directly against AppController.timeshiftLabels and written back as the
   * selected index.
   */
  private static boolean editUnitSystem() {
    final AppController context = AppController.getInstance();
    // Returns true only when the form was not cancelled and setTimeshift did not throw; cancel and
    // failure both give false.
    final int selected = context.getTimeshift();

    final ChoiceOption unitsItem = new ChoiceOption(542, 
        AppController.timeshiftLabels,
        selected);
    
    final ItemForm dialog = new ItemForm(542, new MenuEntry2[] { unitsItem });
    final int result = dialog.show();

    if (-1 != result) {
      try {
        context.setTimeshift(unitsItem.getSelected());
        return true;

      } catch (Exception e) {
        return false;
      }
    }
    
    return false;
  }
}
