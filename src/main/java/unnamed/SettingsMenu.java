package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * Entry points and dialogs for the settings screens. Each menu loop runs until its dialog returns
 * a null target, and choices are matched by reference against the MenuItem objects built for that
 * dialog.
 */
public class SettingsMenu {
	
  private MenuItem optionsItem;
  private MenuItem debugItem;
  private MenuItem helpItem;
  private MenuItem exitItem;
  private MenuItem backItem;
  private MenuItem infoItem;
  private MenuItem closeItem;
  
  
  private SettingsMenu() {
    
  }
  
  /**
   * Builds a fresh instance on each call, because the main menu's item fields are filled in by
   * buildMainMenu and hold only for that instance.
   */
  public static boolean runMainMenu() throws TaskException {
    return new SettingsMenu().handleMenuSelection();
  }

  public static void openMainMenu() throws TaskException {
    new SettingsMenu().showSettingsMenu();
  }

  /**
   * Loops until the menu yields no target; only that exit returns, and it always returns false. A
   * TaskException thrown by a sub-screen leaves the loop and reaches the caller.
   */
  private boolean handleMenuSelection() throws TaskException {
    final AppContext context = AppContext.getInstance();
    final MenuDialog menu = buildMainMenu();

    while (true) {
      MenuResult result = menu.getSnapshot();

      // Items that never match a branch, such as debugItem when no engine is present and it stays
      // null, just redisplay the menu.
      MenuItem item = result.target;
      // Tested before the field comparisons because debugItem can be null; with a null target,
      // item == debugItem would otherwise match and open the alert.
      if (null == item) {
        return false;
        
      } else if (item == optionsItem) {
        showSettingsMenu();

      } else if (item == debugItem) {
        Alerts.show(context.getLocationProvider());

      } else if (item == backItem) {
        Navigation.open();

      } else if (item == helpItem) {
        openHelp();

      } else if (item == exitItem) {
        showAbout();
        
      } else if (item == infoItem) {
        Messenger.show("");
        
      } else if (item == closeItem) {
        confirmAndEnable();
      }
    }
  }

  /**
   * Repeats the form until it is dismissed or confirmed. The two extra commands rebuild every
   * check item as all on or all off, then show the form again.
   */
  private void chooseDisplayLayers(final AppSettings profile) {
    boolean done = false;
    boolean flags[];
    int i;
    boolean doit;

    // The first pass starts with every item unchecked.
    CheckItem[] items = buildCheckItems(false);
    String labels[] = {
      Strings.get(446),
      Strings.get(444)
    };

    while (!done) {
      // A new dialog is created on each pass so that it shows the current items array, which the
      // on and off commands replace.
      final FormDialog dialog = new FormDialog(617, items, labels);

      // A show() result of -1 ends the loop with nothing applied.
      if (-1 == dialog.show()) {
        done = true;
        
      } else {
        switch (dialog.getCommand()) {
          // Command -1 is the confirming command. The confirmation text lists only the checked
          // labels, and profile.apply runs only when at least one item is checked and the user
          // agrees.
          case -1:
            doit = false;
            // flags keeps the order of items, so index i in the array given to apply is the i-th
            // check item from buildCheckItems.
            flags = new boolean[items.length];
            StringBuffer buffer = new StringBuffer();
      
            buffer.append(Strings.get(342)).append("\n\n");
      
            for (i = 0; i < items.length; i++) {
              flags[i] = items[i].isChecked();
              if (flags[i]) {
                buffer.append("- ").append(items[i].getLabel()).append('\n');
                doit = true;
              }
            }
            buffer.append('\n').append(Strings.get(8));
            
            if (doit) {
              if (Logger.confirm(Strings.get(617), buffer.toString())) {
                profile.apply(flags);
              }
            }
            
            // The loop ends after this command even when nothing was checked or the user declined.
            done = true;
            break;
      
          // Index 0 is the first label passed to FormDialog and index 1 the second.
          case 0: // on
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
   * to profile.apply by this position, so reordering the items changes which flag means what.
   */
  private static CheckItem[] buildCheckItems(boolean enabled) {
    CheckItem[] items = new CheckItem[7];
    
    items[0] = new CheckItem(144, enabled);
    items[1] = new CheckItem(236, enabled);
    items[2] = new CheckItem(354, enabled);
    items[3] = new CheckItem(435, enabled);
    items[4] = new CheckItem(345, enabled);
    items[5] = new CheckItem(296, enabled);
    items[6] = new CheckItem(278, enabled);
    
    return items;
  }

  private void confirmAndEnable() {
    if (ConfirmDialog.show(438, new ConfirmOptions())) {
      AppContext.getInstance().getLocationTracker().setEnabled(true);
    }  
  }
  
  private static void showAbout() {
  	AboutScreen.show();
  }
  
  private static void openHelp() {
  	HelpScreen.show();
  }
  
  /**
   * Submenu of point settings. Any TaskException from a sub-editor leaves this loop and reaches
   * the caller.
   */
  private static void editPoiSettings() throws TaskException {
    final MenuItem namesItem = new MenuItem(456);
    final MenuItem numbersItem = new MenuItem(457);
    final MenuItem placesItem = new MenuItem(443);
    final MenuItem routesItem = new MenuItem(453);
    final MenuItem levelItem = new MenuItem(463);
    
    // This array sets the display order, which differs from the order of the declarations above;
    // matching is by reference, so the order does not matter to the branches.
    final MenuItem[] items = { 
        placesItem, namesItem, numbersItem, routesItem, levelItem
    };
    final MenuDialog menu = AppContext.getInstance().getScreenManager().createMenu(Strings.get(464), items);
    
    while (true) {
      MenuResult result = menu.getSnapshot();
      MenuItem item = result.target;
      if (null == item) {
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
   * The stored level is used directly as the selected index among the five labels, so a stored
   * value of 3 selects the fourth label. The key defaults to 3 when it is missing.
   */
  private static void editPoiVisibility() {
    final AppSettings profile = AppContext.getInstance().getProfileStore();
    final PrefStore settings = profile.getSettings();
    final String key = "settings.showing.poi.visibilityLevel";
    // The long is narrowed to int with no range check against the number of labels.
    final int level = (int) settings.getLong(key, 3);
    
    final String[] labels = { 
        Strings.get(461),
        Strings.get(459),
        Strings.get(460),
        Strings.get(458),
        Strings.get(462)
    };
    
    final ChoiceItem levelItem = new ChoiceItem(463, labels, level);
    final FormDialog dialog = new FormDialog(463, new FormItem[] { levelItem });
    
    // The new level is written only when the dialog is not cancelled, and it is written even if
    // unchanged.
    if (-1 != dialog.show()) {
      final int newLevel = levelItem.getSelected();
      settings.putLong(key, newLevel);
    }
  }

  /**
   * Returns names.length + 1 items. Slot 0 is the fixed "add" entry, and name i moves to slot i +
   * 1. For two names the result is [add, name0, name1].
   */
  private static MenuItem[] buildMenuItems(final String[] names) {
    final MenuItem[] items = new MenuItem[names.length + 1];

    items[0] = new MenuItem(449);
    for (int i = 0; i < names.length; i++) {
      items[i + 1] = new MenuItem(names[i]);
    }
    return items;
  }
  
  /**
   * Rebuilds the list from the store on every pass, so additions, renames and removals show at
   * once. TaskException is rethrown, and any other failure ends the editor with an error message.
   */
  private static void editSavedPlaces() throws TaskException {
    final AppContext context = AppContext.getInstance();
    final PlacesStore placesStore = context.getProfileStore().getProfileStore();
    
    try {
      String text;
      String filters[] = null;
      MenuItem items[];

      for (;;) {
        filters = placesStore.getFilters();
        items = buildMenuItems(filters);

        final MenuDialog menu = context.getScreenManager().createMenu(Strings.get(453), items);
        // Index 0 always means "add new"; any higher index maps back to filters[index - 1] because
        // of the offset added in buildMenuItems.
        MenuResult result = menu.getSnapshot();

        int index = result.index;

        if (result.target == null) {
          break;
          
        } else if (0 == index) {
          final TextInput textInput = new TextInput(449, "", 100);
          textInput.setHelp(450);
          
          if (-1 != new FormDialog(449, new FormItem[] { textInput }).show()) {
            text = textInput.getText();
            
            // An empty name is stored only after the user confirms it through Logger.ask; any
            // non-empty text is stored without asking.
            if ((!"".equals(text)) || Logger.ask(53, 442)) {
              placesStore.add(text);
            }
          }
          
        } else if (0 < index) {
          // The offset of one undoes the slot taken by the "add" item.
          text = filters[index - 1];
          final TextInput textInput = new TextInput(451, text, 100);
          final FormDialog dialog =
              new FormDialog(451, new FormItem[] { textInput }, new String[] { Strings.get(452) });
          
          if (-1 != dialog.show()) {
            final int action  = dialog.getCommand();
            
            // Command 0 is the single extra label and removes the entry; -1 is the default confirm
            // and renames it to the edited text.
            if (0 == action) {
              placesStore.remove(index - 1);

            } else if (-1 == action) {
              placesStore.rename(index - 1, textInput.getText());
            }
          }
        }
      }
    } catch (TaskException taskException) {
      throw taskException;
    } catch (Exception e) {
      Logger.showException(Strings.get(67) + ' ' + Strings.get(316), e);
    }
  }

  /**
   * Repeats the form until it is cancelled or a value is accepted. Negative counts show a message
   * and ask again, and counts above 40 need an explicit confirmation before they are saved. The
   * default when nothing is stored is 25.
   */
  private static void editPoiNumbers() {
    final AppSettings profile = AppContext.getInstance().getProfileStore();
    final PrefStore settings = profile.getSettings();
    final int maxPlaces = (int) settings.getLong("settings.showing.poi.numbers", 25);
    int count;

    final IntSetting numberItem = new IntSetting(457, maxPlaces);
    final FormDialog dialog = new FormDialog(457, new FormItem[] { numberItem });
    
    while (-1 != dialog.show()) {
      count = numberItem.getValue();

      if (count < 0) {
        Logger.showMessage(408);
        
      } else if (count <= 40 || Logger.confirm("", Strings.get(407))) {
        settings.putLong("settings.showing.poi.numbers", count);
        break;
      }
    }
  }

  /**
   * Writes the flag whenever the dialog is not cancelled, whether or not it was changed.
   */
  private static void editPoiNames() {
    final AppSettings profile = AppContext.getInstance().getProfileStore();
    final PrefStore settings = profile.getSettings();
    final String key = "settings.showing.poi.names";
    final boolean visible = settings.getBoolean(key, true);
    final CheckItem poiItem = new CheckItem(456, 304, visible);
    final FormDialog dialog = new FormDialog(456, new FormItem[] { poiItem });
    
    if (-1 != dialog.show()) {
      settings.putBoolean(key, poiItem.isChecked());
    }
  }

  /**
   * Builds labels and flags in entry order, so index i of the flags returned later matches
   * entries[i] for applySelection.
   */
  private static SelectionItem buildSelectionItem(final SelectionGroup group) {
    final Entry[] entries = group.getEntries();
    final int length = entries.length;
    final String[] labels = new String[length];
    final boolean[] flags = new boolean[length];
    
    for (int i = 0; i < length; i++) {
      final Entry entry = entries[i];
      labels[i] = entry.getName();
      flags[i] = entry.isEnabled();
    }
    
    return new SelectionItem(group.getName(), labels, flags);
  }

  /**
   * Each label shows how many entries are enabled out of the total. A group "A" with 2 of 5
   * enabled reads "A (2/5)".
   */
  private static MenuItem[] buildGroupItems(final SelectionGroup[] groups) {
    final MenuItem[] items = new MenuItem[groups.length];
    
    for (int i = 0; i < groups.length; i++) {
      final SelectionGroup group = groups[i];
      final Entry[] entries = group.getEntries();
      int enabled = 0;
      
      for (int j = 0; j < entries.length; j++) {
        if (entries[j].isEnabled()) {
          enabled++;
        }
      }
      
      String name = group.getName() + " (" + enabled + '/' + entries.length + ')';
      items[i] = new MenuItem(name);
    }
    
    return items;
  }

  /**
   * selected must be at least as long as the group's entries, or the loop throws
   * ArrayIndexOutOfBoundsException.
   */
  private static void applySelection(final SelectionGroup group, final boolean[] selected) {
    final Entry[] entries = group.getEntries();
    
    for (int i = 0; i < entries.length; i++) {
      final Entry entry = entries[i];
      entry.setEnabled(selected[i]);
    }
  }
  
  /**
   * Combines optional items (hands-free when a worker exists, volume only in test mode) with the
   * places sounds and the warning toggle. Each save call checks for null and for a change, so
   * items left out of the form are skipped.
   */
  private void editGeneralSettings() {
    final Vector items = new Vector();
    final AppContext context = AppContext.getInstance();
    final HandsFreeControl worker = context.getWorker();
    final AppSettings profile = context.getProfileStore();
    final PrefStore settings = profile.getSettings();
    final PlaceList placeList = AppContext.getInstance().getProfileStore().getResultStore();
    
    final CheckItem handsFreeItem = buildRoamingItem(context);
    if (null != handsFreeItem) {
      items.addElement(handsFreeItem);
    }

    final VolumeItem soundItem = buildVolumeItem(context);
    if (null != soundItem) {
      items.addElement(soundItem);
    }

    final SelectionItem placesItem = buildPlacesItem(placeList);
    items.addElement(placesItem);

    final CheckItem dangerousPlacesItem = new CheckItem(66, 304, settings.getBoolean("user.dangerous_places_warn", true));
    items.addElement(dangerousPlacesItem);

    final FormItem[] elements = new FormItem[items.size()];
    items.copyInto(elements);

    final FormDialog dialog = new FormDialog(618, elements);
    // Only a positive result from showForm applies the values; zero or negative discards them.
    final int result = dialog.showForm();

    if (0 < result) {
      applyHandsFree(worker, handsFreeItem);
      saveSoundVolume(settings, soundItem, worker);

      // A false return from the sound list is reported, and the remaining settings are still saved
      // afterwards.
      if (!savePlaces(placeList, placesItem)) {
        Logger.ask(103, 115);
      }
      
      saveDangerousPlacesWarn(settings, dangerousPlacesItem);
    }
  }
  

  /**
   * Labels and flags follow the order of getDefaultSounds, so the flags returned later line up
   * with the same sound order in setSoundsEnabled.
   */
  private SelectionItem buildPlacesItem(final PlaceList placeList) {
    final int[] sounds = placeList.getDefaultSounds();
    final String[] labels = new String[sounds.length];
    final boolean[] flags = new boolean[sounds.length];

    for (int i = 0; i < sounds.length; i++) {
      labels[i] = placeList.getSoundName(sounds[i]);
      flags[i] = placeList.isSoundEnabled(sounds[i]);
    }

    final SelectionItem selectionItem = new SelectionItem(Strings.get(472), labels, flags);
    selectionItem.setHelp(473);
    return selectionItem;
  }

  /**
   * Edits the enabled state of grouped entries. If no groups exist yet, it first tries to obtain
   * them (through navigation when permission is missing, otherwise through the profile dialog),
   * re-reads the store, and gives up with a message if there are still none.
   */
  private static void editGroups() {
    final AppContext context = AppContext.getInstance();

    try {
      RouteGroups groupStore = context.getProfileStore().getStatsStore();
      SelectionGroup[] groups = groupStore.getGroups();
      int group = 0;
      
      if (0 == groups.length) {
        if (!Permissions.getInstance().isGranted()) {
          if (-1 != Navigation.select()) {
            // The store is fetched again because the step above may have replaced it.
            groupStore = context.getProfileStore().getStatsStore();
            groups = groupStore.getGroups();
          }
          
        } else {
          ConfirmDialog.show(90, new ProfileOptions());
          groupStore = context.getProfileStore().getStatsStore();
          groups = groupStore.getGroups();
        }
        
        if (0 == groups.length) {
          Logger.showMessage(267);
          return;
        }
      }
      
      for (;;) {
        // The two commands are recreated on every pass, and they are compared by reference against
        // the command the menu returns.
        final Command okCommand = new Command(Strings.get(446), Command.ITEM, 100);
        final Command cancelCommand = new Command(Strings.get(444), Command.ITEM, 100);
        final MenuItem[] items = buildGroupItems(groups);
        
        final MenuDialog menu = context.getScreenManager().createMenu(Strings.get(443),
                                                        items, new Command[] { okCommand, cancelCommand } );
        // Restores the highlight to the last chosen group when the menu is redrawn.
        menu.setLevel(group);
  
        MenuResult result = menu.getSnapshot();
        if (null == result.target) {
          break;
        } else {
          group = result.index;
          
          // A plain selection opens the group editor; either command instead applies to every
          // group.
          if (result.command != okCommand && result.command != cancelCommand) {
            final SelectionGroup selectedGroup = groups[group];
            final SelectionItem selectionItem = buildSelectionItem(selectedGroup);
            
            final FormDialog dialog = new FormDialog(448, new FormItem[] { selectionItem }, new String[] { Strings.get(447), Strings.get(445) } );
            
            if (-1 != dialog.show()) {
              final int action = dialog.getCommand();
              
              // -1 saves the individual checkboxes, while 0 and 1 (the two extra labels) set every
              // entry in the group to on or off.
              switch (action) {
                case -1:
                	applySelection(selectedGroup, selectionItem.getFlags());
                  break;
                  
                case 0:
                case 1:
                  final boolean value = 0 == action;
                  final Entry[] entries = selectedGroup.getEntries();
                  for (int i = 0; i < entries.length; i++) {
                    final Entry entry = entries[i];
                    entry.setEnabled(value);
                  }
                  break;
              }
              
              // Saved after any non-cancelled action, including a command index that matches no
              // case.
              groupStore.setGroups(groups);
              groupStore.save();
            }
          } else if (group < groups.length) {
            // the two commands switch every entry of every group on or off
            final boolean all = result.command == okCommand;
            
            for (int i = 0; i < groups.length; i++) {
              final SelectionGroup newgroup = groups[i];
              final int length = newgroup.getEntries().length;
              final boolean[] states = new boolean[length];
              
              for (int j = 0; j < length; j++) {
                states[j] = all;
              }
              applySelection(newgroup, states);
            }
            
            groupStore.setGroups(groups);
            groupStore.save();
          }
        }
      }

    } catch (TaskException taskException) {
      throw taskException;

    } catch (Exception e) {
      Logger.showException(Strings.get(67) + ' ' + Strings.get(316), e);
    }
  }

  /**
   * Fills the instance fields that handleMenuSelection compares against. debugItem is created only
   * when an engine is present and otherwise keeps its earlier value, null for a new instance.
   */
  private MenuDialog buildMainMenu() {
    final Vector items = new Vector();
    final AppContext context = AppContext.getInstance();

    backItem = new MenuItem(319);
    items.addElement(backItem);

    optionsItem = new MenuItem(435);
    items.addElement(optionsItem);

    if (context.hasEngine()) {
      debugItem = new MenuItem(421);
      items.addElement(debugItem);
    }

    helpItem = new MenuItem(50);
    items.addElement(helpItem);

    exitItem = new MenuItem(143);
    items.addElement(exitItem);

    infoItem = new MenuItem(171);
    items.addElement(infoItem);

    closeItem = new MenuItem(437);
    items.addElement(closeItem);

    final MenuItem[] menu = new MenuItem[items.size()];
    items.copyInto(menu);

    return context.getScreenManager().createMenu(Strings.get(402), menu);
  }

  /**
   * Preselects the record whose value equals the stored trip type, and falls back to index 0 when
   * none matches. If several records match, the last one wins.
   */
  private static ChoiceItem buildTripTypeItem(final int message) {
    final AppSettings profile = AppContext.getInstance().getProfileStore();
    final PrefStore settings = profile.getSettings();
    final TripTypes tripTypes = profile.getRating();
    final int type = (int) settings.getLong("user.trip_type", 0);
    final TripType[] kinds = tripTypes.getRecords();
    final String[] labels = new String[kinds.length];
    
    int choice = 0;
    
    for (int i = 0; i < kinds.length; i++) {
      final TripType kind = kinds[i];
      labels[i] = kind.message;
      if (kind.value == type) {
        choice = i;
      }
    }

    return new ChoiceItem(message, labels, choice);
  }

  /**
   * Applies the mode to the gauge handler only; nothing is written to settings here, and the byte
   * cast keeps only the low 8 bits of the selection.
   */
  private static void saveTransportMode(final AppContext context, final PrefStore settings, final ChoiceItem item) {
    context.getGaugeHandler().setMode((byte) item.getSelected());
  }
  
  private static void saveRoaming(final AppContext context, final PrefStore settings, final CheckItem item) {
    if (null != item && item.isChanged()) {
      settings.putBoolean("user.roaming.gprs", item.isChecked());
      
      context.getNavigator().setRoaming(item.isChecked());
    }
  }
  
  private static void saveTripType(final PrefStore settings, final ChoiceItem item) {
    if (null != item && item.isChanged()) {
      final AppSettings profile = AppContext.getInstance().getProfileStore();
      final TripTypes tripTypes = profile.getRating();
      final int index = item.getSelected();
      // Turns the chosen index back into the record's value, so the stored value follows the
      // record and not its position in the list.
      final long tripType = tripTypes.getRecords()[index].value;
      profile.getSettings().putLong("user.trip_type", tripType);
    }
  }

  private static void applyHandsFree(final HandsFreeControl worker, final CheckItem item) {
    if (null != item && item.isChanged() && null != worker) {
      final boolean handsFree = item.isChecked();
      worker.setHandsFree(handsFree);
      final AppSettings profile = AppContext.getInstance().getProfileStore();
      final PrefStore settings = profile.getSettings();
      // Hands-free is stored as a long 1 or 0, not as a boolean.
      settings.putLong("user.hands-free", (handsFree ? 1 : 0));
    }
  }

  private static void saveAutoSending(final PrefStore settings, final CheckItem item) {
    if (null != item && item.isChanged()) {
      settings.putBoolean("user.auto_sending_points", item.isChecked());
    }
  }
  
  private static void saveMapScale(final AppContext context, final PrefStore settings, final VolumeItem item) {
    if (null != item && item.isChanged()) {
      final MapView mapView = context.getGaugeHandler();
      // The item holds tenths, so a value of 7 becomes a scale of 70.
      mapView.setScale(item.getValue() * 10);
      mapView.refresh();
    }
  }

  /**
   * The stored flag and the visible layer are updated together so that they stay in step.
   */
  private static void saveBgMapVisible(final AppContext context, PrefStore settings,
                                       final CheckItem item) {
    if (null != item && item.isChanged()) {
      final boolean visible = item.isChecked();
      
      settings.putBoolean("user.bgmap_visible", visible);
      
      if (visible) {
        context.getMapLayer().showPage("nx.bgmap.0");
        
      } else {
        context.getMapLayer().hidePage();
      }
    }
  }
  
  /**
   * Schedules or cancels the switcher right away, so the change takes effect without waiting for
   * the next start.
   */
  private static void saveDayNightSwitching(final AppContext context, PrefStore settings,
                                            final CheckItem item) {
    if (null != item && item.isChanged()) {
      final boolean autoNighty = item.isChecked();
      
      settings.putBoolean("user.day_night_switching", autoNighty);
      
      if (autoNighty) {
        context.getTimer().schedule(context.getDayNightSwitcher());
        
      } else {
        context.getTimer().cancel(context.getDayNightSwitcher());
      }
    }
  }

  private static void save3dView(final AppContext context, final CheckItem item) {
    if (null != item && item.isChanged()) {
      final AppSettings profile = context.getProfileStore();
      final PrefStore settings = profile.getSettings();
      settings.putBoolean("user.3d_view", item.isChecked());
    }
  }
  
  /**
   * Writes the inverse of the current value; when the key is missing its default is true, so the
   * first toggle stores false.
   */
  public static void toggle3dView() {
    final AppContext context = AppContext.getInstance();
    final AppSettings profile = context.getProfileStore();
    final PrefStore settings = profile.getSettings();
    
    settings.putBoolean("user.3d_view", !settings.getBoolean("user.3d_view", true));
  }

  private static void saveAutoServerConnection(final PrefStore settings,
                                               final CheckItem item) {
    if (null != item && item.isChanged()) {
      settings.putBoolean("user.auto.server.connection", item.isChecked());
    }
  }
  
  private static void saveAutoUpdate(final PrefStore settings, final CheckItem item) {
    if (null != item && item.isChanged()) {
      settings.putBoolean("user.auto.update", item.isChecked());
    }
  }

  private static void saveBbProvider(final PrefStore settings, final ChoiceItem item) {
    if (null != item && item.isChanged()) {
      settings.putLong("bb.provider", item.getSelected());
    }
  }
  
  private static void saveDangerousPlacesWarn(final PrefStore settings, final CheckItem item) {
    if (null != item && item.isChanged()) {
      settings.putBoolean("user.dangerous_places_warn", item.isChecked());
    }
  }
  
  /**
   * Returns true when there is nothing to save, so only a real failure from setSoundsEnabled is
   * reported to the caller.
   */
  private static boolean savePlaces(final PlaceList placeList, final SelectionItem item) {
    if (null != item && item.isChanged()) {
      return placeList.setSoundsEnabled(item.getFlags());
    }
    
    return true;
  }

  /**
   * The slider value is multiplied by 10 before storing, so 5 is saved as 50, matching the
   * division by 10 in buildVolumeItem.
   */
  private static void saveSoundVolume(final PrefStore settings, final VolumeItem item,
                                      final HandsFreeControl worker) {
    if (null != item && item.isChanged()) {
      final int volume = item.getValue() * 10;
      settings.putLong("sound.volume", volume);
      worker.setVolume(volume);
    }
  }

  private static final void saveFlag(final PrefStore settings, final CheckItem item,
                                     final String flag) {
    if (null != item && item.isChanged()) {
      settings.putBoolean(flag, item.isChecked());
    }
  }

  /**
   * Standalone volume dialog. It does nothing outside test mode because buildVolumeItem then
   * returns null.
   */
  public static void applySoundVolume() {
    final AppContext context = AppContext.getInstance();
    final VolumeItem soundItem = buildVolumeItem(context);
    
    if (null != soundItem) {
      final FormDialog dialog = new FormDialog(618, new FormItem[] { soundItem });
      if (dialog.show() > 0) {
        // The worker and the stored value are updated only when the slider actually moved.
        if (soundItem.isChanged()) {
          final int volume = soundItem.getValue() * 10;
          context.getWorker().setVolume(volume);
          context.getProfileStore().getSettings().putLong("sound.volume", volume);
        }
      }
    }
  }

  public static ChoiceItem buildProfileChoice() {
    final AppContext context = AppContext.getInstance();
    final byte mode = context.getGaugeHandler().getMode();
    final String[] labels = new String[] { Strings.get(303), Strings.get(304), Strings.get(17) };
    final ChoiceItem profileItem = new ChoiceItem(622, labels, mode);
    final StringBuffer info = new StringBuffer();
    
    info.append(Strings.get(623)).append('\n').append(Strings.get(619));
    profileItem.setHelp(info.toString());
    
    return profileItem;
  }
  
  /**
   * Returns null unless test mode is on. The slider runs in steps of ten, so a volume of 73 shows
   * as 7 and is saved back as 70.
   */
  private static VolumeItem buildVolumeItem(final AppContext context) {
    VolumeItem volumeItem = null;

    final HandsFreeControl worker = context.getWorker();

    if (GpsSupport.isTestMode()) {
      volumeItem = new VolumeItem(626, worker.getVolume() / 10, 10);
      volumeItem.setHelp(624);
    }
    
    return volumeItem;
  }
  
  private static VolumeItem buildOptionalVolumeItem(final AppContext context) {
    return null;
  }
  
  /**
   * Returns null when there is no worker, and the caller then leaves the item out of the form.
   */
  private static CheckItem buildRoamingItem(final AppContext context) {
    final HandsFreeControl worker = context.getWorker();
    
    if (null != worker) {
      final CheckItem handsFreeItem = new CheckItem(156, 304, worker.getHandsFree());
      handsFreeItem.setHelp(157);
      return handsFreeItem;
      
    } else {
      return null;
    }
  }

  private static ChoiceItem buildMapStyleItem() {
    String[] labels;
    int selection;
    
    labels = new String[] { Strings.get(307), Strings.get(305) };
    // Index 0 means the defaults are still needed. applyMapStyle treats 0 as a reset and any other
    // index as saving the current colours.
    selection = MapStyle.isNeedingDefaults() ? 0 : 1;
    
    final ChoiceItem mapStyleItem =
        new ChoiceItem(306, labels, selection);
    final StringBuffer info = new StringBuffer();
    
    info.append(Strings.get(466));
    
    mapStyleItem.setHelp(info.toString());
    
    return mapStyleItem;
  }

  /**
   * gpsItem is created but not placed in the menu array, so its branch cannot match.
   */
  public void showSettingsMenu() throws TaskException {
    final AppContext context = AppContext.getInstance();
    final MenuItem advancedItem = new MenuItem(436);
    final MenuItem gpsItem = new MenuItem(424);
    final MenuItem behaviorItem = new MenuItem(423);
    final MenuItem modesItem = new MenuItem(431);
    final MenuItem mapItem = new MenuItem(464);
    final MenuItem routingItem = new MenuItem(428);
    final MenuItem tripTypeItem = new MenuItem(562);
    final MenuItem chooseItem = new MenuItem(617);
    final MenuItem preferencesItem = new MenuItem(284);
    
    final MenuItem[] menu = { 
        advancedItem, behaviorItem, modesItem, mapItem, routingItem, tripTypeItem, preferencesItem, chooseItem
    };

    final MenuDialog menuDialog = context.getScreenManager().createMenu(Strings.get(435), menu);

    while (true) {
      MenuResult result = menuDialog.getSnapshot();
      MenuItem item = result.target;
      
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
        chooseDisplayLayers(context.getProfileStore());
        
      } else if (item == tripTypeItem) {
        editRoutingOptions();
        
      } else if (item == preferencesItem) {
        editPreferences();
      }
    }
  }
  
  private void editRoutingOptions() {
    final AppContext context = AppContext.getInstance();
    final MenuItem autorerouting = new MenuItem(552);
    new MenuItem(558);
    final MenuItem avoidPayedRoads = new MenuItem(16);
    final MenuItem tripType = new MenuItem(119);
    final MenuItem[] items = new MenuItem[] { autorerouting,
    	  avoidPayedRoads,
    	  tripType 
    };
    
    final MenuDialog menu = context.getScreenManager().createMenu(Strings.get(562), items);
    while (true) {
      final MenuResult result = menu.getSnapshot();
      final MenuItem chosenItem = result.target;
      if (null == chosenItem) {
        break;
      } else if (chosenItem == autorerouting) {
    	  showTripTypeDialog(true);
      } else if (chosenItem == avoidPayedRoads) {
		toggleAutoRerouting();
      } else if (chosenItem == tripType) {
        toggleEuropeanRerouting();
      }
    }
  }
  
  /**
   * Returns false only when the dialog is cancelled. When the dialog is disabled and not forced it
   * shows nothing and returns true.
   */
  public static boolean showTripTypeDialog(boolean force)
  {
	  final AppContext context = AppContext.getInstance();
	  final AppSettings profile = context.getProfileStore();
	    final PrefStore settings = profile.getSettings();
	    final boolean enabled = settings.getBoolean("user.trip_type_dialog_enabled", true);
	    if (enabled || force) {
	      final ChoiceItem tripTypeItem = buildTripTypeItem(261);
	      final CheckItem tripDialogItem =
	          buildFlagItem(settings, "user.trip_type_dialog_enabled", "");
	      
	      final FormDialog dialog =
	          new FormDialog(562, new FormItem[] { tripTypeItem, tripDialogItem });
	      final int result = dialog.show();
	      
	      if (-1 == result) {
	        return false;
	      }
	      // Values are saved only for a positive result. Zero leaves both settings unchanged but
	      // still returns true.
	      if (result > 0) {
	        saveTripType(settings, tripTypeItem);
	        saveFlag(settings, "user.trip_type_dialog_enabled", tripDialogItem);
	      }
	    }
	    return true;
  }
  
  public static void toggleAutoRerouting()
  {
	  final AppContext context = AppContext.getInstance();
	  final Presenter presenter = context.getMapLayer();
	  final AppSettings profile = context.getProfileStore();
	    final PrefStore settings = profile.getSettings();
	    final CheckItem avoidPayedRoadsItem = new CheckItem(16,
                304,
                settings.getBoolean("user.autorerouting_enabled", true));
	    	      // The checkbox label and the stored key differ in meaning; this writes
	    	      // user.autorerouting_enabled.
	    	      final int result = new FormDialog(562, new FormItem[] { avoidPayedRoadsItem }).show();
	      if (result > 0) {
	        if (avoidPayedRoadsItem.isChanged()) {
	              settings.putBoolean("user.autorerouting_enabled", avoidPayedRoadsItem.isChecked());
	              presenter.setAutoRerouting(avoidPayedRoadsItem.isChecked());
	        }
	      }
  }
  
  public static void toggleEuropeanRerouting()
  {
	  final AppContext context = AppContext.getInstance();
	  final Presenter presenter = context.getMapLayer();
	  final AppSettings profile = context.getProfileStore();
	    final PrefStore settings = profile.getSettings();
	    final CheckItem avoidPayedRoadsItem = new CheckItem(119,
                304,
                settings.getBoolean("user.european_autorerouting_enabled", false));
	    	      final int result = new FormDialog(562, new FormItem[] { avoidPayedRoadsItem }).show();
	      if (result > 0) {
	        if (avoidPayedRoadsItem.isChanged()) {
	              settings.putBoolean("user.european_autorerouting_enabled", avoidPayedRoadsItem.isChecked());
	              presenter.setEuropeanRerouting(avoidPayedRoadsItem.isChecked());
	        }
	      }
  }
  
  /**
   * The item defaults to unchecked when the key is missing.
   */
  private static CheckItem buildAvoidPaidRoadsItem(final PrefStore settings) {
    final CheckItem avoidPayedRoadsItem = new CheckItem(559,
                                                        304,
                                                        settings.getBoolean("settings.trip.avoidpaidroads", false));
    return avoidPayedRoadsItem;
  }
  
  private static void saveAvoidPaidRoads(final PrefStore settings, final CheckItem avoidPayedRoads) {
    if (null != avoidPayedRoads && avoidPayedRoads.isChanged()) {
      settings.putBoolean("settings.trip.avoidpaidroads", avoidPayedRoads.isChecked());
    }
  }
  
	
	private void editMapOptions() {
    final AppContext context = AppContext.getInstance();
    final AppSettings profile = context.getProfileStore();
    final PrefStore settings = profile.getSettings();
    Vector items = new Vector();
    
		CheckItem visibleItem = new CheckItem(33,
		                                      34,
		                                      settings.getBoolean("user.bgmap_visible", true));
		visibleItem.setHelp(35);
		items.addElement(visibleItem);
		
		CheckItem autoZoomItem = new CheckItem(23,
		                                       422,
		                                       settings.getBoolean("settings.auto.zoom", true));
		items.addElement(autoZoomItem);
		
		ChoiceItem mapStyleItem = buildMapStyleItem();
		items.addElement(mapStyleItem);
		
		final FormItem[] elements = new FormItem[items.size()];
		items.copyInto(elements);

		final FormDialog dialog = new FormDialog(428, elements);
		final int result = dialog.showForm();

		if (0 < result) {
		  saveBgMapVisible(AppContext.getInstance(), settings, visibleItem);
		  saveAutoZoom(settings, autoZoomItem);
		  applyMapStyle(mapStyleItem);
		}
  }

  /**
   * The flag defaults to true when the key is missing.
   */
  private static CheckItem buildFlagItem(final PrefStore settings, final String key, final String label) {
    final boolean flag = settings.getBoolean(key, true);
    final CheckItem item = new CheckItem(label, Strings.get(406), flag);
    return item;
  }
	
	private static void saveFlag(final PrefStore settings, final String key, final CheckItem item) {
    if (null != item && item.isChanged()) {
      settings.putBoolean(key, item.isChecked());
    }
  }
	
  /**
   * Writes without checking for a change or for null.
   */
  private void saveAutoZoom(PrefStore settings, CheckItem item) {
  	settings.putBoolean("settings.auto.zoom", item.isChecked());
  }

  /**
   * availItem is built but not added to the form, so its saved value is always the one it started
   * with. bbItem is also not shown; its default index is 2.
   */
  private void editBehaviorSettings() {
    final AppContext context = AppContext.getInstance();
    final AppSettings profile = context.getProfileStore();
    final PrefStore settings = profile.getSettings();
    
    Vector items = new Vector();

    final CheckItem sendItem = new CheckItem(22, 304, settings.getBoolean("user.auto_sending_points", true)); 
    items.addElement(sendItem);

    final CheckItem availItem = new CheckItem(300, 304, settings.getBoolean("user.position_sending", true));
    availItem.setHelp(301);
    
    final CheckItem serverItem = new CheckItem(432, 422, settings.getBoolean("user.auto.server.connection", true));
    serverItem.setHelp(433);
    items.addElement(serverItem);
    
    final CheckItem roamingItem = new CheckItem(429, 422, settings.getBoolean("user.roaming.gprs", false));
    roamingItem.setHelp(430);
    items.addElement(roamingItem);
    
    final CheckItem updateItem = new CheckItem(420, 422, settings.getBoolean("user.auto.update", true));
    items.addElement(updateItem);
    
    final int bbProvider = (int) settings.getLong("bb.provider", 2L);
    final ChoiceItem bbItem = 
      new ChoiceItem(40, new String[] { Strings.get(37), Strings.get(38), Strings.get(39) }, bbProvider);
    
    final FormItem[] elements = new FormItem[items.size()];
    items.copyInto(elements);

    final FormDialog dialog = new FormDialog(423, elements);
    final int result = dialog.showForm();

    // The write order matters only for roaming, which updates the navigator as well as the stored
    // flag.
    if (0 < result) {
      saveAutoSending(settings, sendItem);
      saveFlag(settings, availItem, "user.position_sending");
      saveAutoServerConnection(settings, serverItem);
      saveRoaming(AppContext.getInstance(), settings, roamingItem);
      saveAutoUpdate(settings, updateItem);
      saveBbProvider(settings, bbItem);
    }
  }

  public void editGpsOptions() {
    final AppContext context = AppContext.getInstance();
    final AppSettings profile = context.getProfileStore();
    final PrefStore settings = profile.getSettings();
		final CheckItem autoGpsItem = new CheckItem(20, 304, settings.getBoolean("user.auto_gps", true));
		autoGpsItem.setHelp(21);
		final FormDialog dialog = new FormDialog(424, new FormItem[] { autoGpsItem });
		int result = dialog.showForm();
		if (0 < result) {
		  saveFlag(settings, autoGpsItem, "user.auto_gps");
		}
  }

  /**
   * The profile choice is never null here, but the volume item always is, so saveMapScale finds
   * nothing to do.
   */
  public void editDisplayModes() {
    final AppContext context = AppContext.getInstance();
    final AppSettings profile = context.getProfileStore();
    final PrefStore settings = profile.getSettings();
 
    final Vector items = new Vector();

    final ChoiceItem mapStyleItem = buildProfileChoice();
    if (null != mapStyleItem) {
      items.addElement(mapStyleItem);
    }
    
    final VolumeItem soundItem = buildOptionalVolumeItem(context);
    if (null != soundItem) {
      items.addElement(soundItem);
    }
    
    final CheckItem nightyItem = 
        new CheckItem(19, 304, settings.getBoolean("user.day_night_switching", true));
    nightyItem.setHelp(18);
    items.addElement(nightyItem);
  
    final CheckItem mapItem = 
        new CheckItem(419, 422, settings.getBoolean("user.3d_view", true));
    items.addElement(mapItem);
    
    final FormItem[] elements = new FormItem[items.size()];
    items.copyInto(elements);

    final FormDialog dialog = new FormDialog(431, elements);
    final int result = dialog.showForm();

    if (0 < result) {
      saveTransportMode(context, settings, mapStyleItem);
      saveMapScale(context, settings, soundItem);
      saveDayNightSwitching(context, settings, nightyItem);
      save3dView(context, mapItem);
    }
  }
  
  /**
   * A message is shown after any change, even when saving the colours failed.
   */
  private static void applyMapStyle(final ChoiceItem item) {
    if (null != item && item.isChanged()) {
      final int style = item.getSelected();
      
      if (0 == style) {
        MapStyle.resetColors();
        
      } else {
        if (!MapStyle.saveRecentColors()) {
          Logger.showError(316);
        }
      }
      
      Logger.showMessage(466);
    }
  }
  
  /**
   * The avoid-paid-roads item is saved but not placed in the form, so it is never marked as
   * changed.
   */
  public static void editTripType() {
    final AppContext context = AppContext.getInstance();
    final AppSettings profile = context.getProfileStore();
    final PrefStore settings = profile.getSettings();
    final ChoiceItem tripTypeItem = buildTripTypeItem(261);
    final CheckItem avoidPayedRoadsItem = buildAvoidPaidRoadsItem(settings);
    
    FormDialog dialog;
    
    dialog = new FormDialog(562, new FormItem[] { tripTypeItem });
    
    final int result = dialog.show();
    if (result > 0) {
      saveTripType(settings, tripTypeItem);
      saveAvoidPaidRoads(settings, avoidPayedRoadsItem);
    }
  }

  /**
   * Only the language item is added, so the units and music branches cannot be selected.
   */
  public void editPreferences() {
    final AppContext context = AppContext.getInstance();
    
    final MenuItem languageItem = new MenuItem(403);
    final MenuItem unitsItem = new MenuItem(541);
    final MenuItem musicItem = new MenuItem(308);

    final Vector items = new Vector();
    
    items.addElement(languageItem);
    
    final MenuItem[] menu = new MenuItem[items.size()];
    items.copyInto(menu);

    final MenuDialog menuDialog = context.getScreenManager().createMenu(Strings.get(284), menu);

    while (true) {
      MenuResult result = menuDialog.getSnapshot();
      MenuItem item = result.target;
      
      if (null == item) {
        break;

      } else if (item == languageItem) {
        editLanguage();
        
      } else if (item == unitsItem) {
        editUnitSystem();
        
      } else if (item == musicItem) {
        context.getPlatform().launch(3);
      }
    }
  }

  /**
   * The flag read by isCloseConfirm is shown as the first choice when true. Selecting index 0 sets
   * it to true, and any exception from setCloseConfirm makes the method return false.
   */
  private static boolean editLanguage() {
    final AppContext context = AppContext.getInstance();
    final boolean russian = context.isCloseConfirm();

    final ChoiceItem languageItem = new ChoiceItem(404, 
        new String[] { Strings.get(686), Strings.get(262) },
        russian ? 0 : 1);
    
    final FormDialog dialog = new FormDialog(404, new FormItem[] { languageItem });
    final int result = dialog.show();

    if (-1 != result) {
      try {
        context.setCloseConfirm(0 == languageItem.getSelected());
        return true;

      } catch (Exception e) {
        return false;
      }
    }
    
    return false;
  }
  
  /**
   * The stored index is shown directly against AppContext.timeshiftLabels and written back as the
   * selected index.
   */
  private static boolean editUnitSystem() {
    final AppContext context = AppContext.getInstance();
    final int selected = context.getTimeshift();

    final ChoiceItem unitsItem = new ChoiceItem(542, 
        AppContext.timeshiftLabels,
        selected);
    
    final FormDialog dialog = new FormDialog(542, new FormItem[] { unitsItem });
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
