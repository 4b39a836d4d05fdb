/*
 * Edits a RouteEntry through a form and keeps the user's location in preferences. askLocation
 * reshows the form until it returns -1 or is confirmed with non-empty title and subtitle. Command
 * 0 then leaves the route alone, while any other command writes back changed fields and a number
 * from buildCityLabel. The result is {true, false} after writing, {false, false} for command 0 and
 * {false, true} after -1.
 */
package unnamed;

public abstract class LocationPrompt {


    public static boolean[] askLocation(final String title, final RouteEntry route) {
        final TextInputItem titleInput = new TextInputItem(0x3f, route.getTitle(), 50);
        final TextInputItem subtitleInput = new TextInputItem(0x2f, route.getSubtitle(), 50);
        final TextInputItem descriptionInput = new TextInputItem(0x218, route.getDescription(), 50);
        final MenuEntry2 regionSelector = createRegionField(route);
        final TextInputItem codeInput = new TextInputItem(0x25f, route.getCode(), 50);
        final TextInputItem kInput = new TextInputItem(0x9e, "", 50);
        final TextInputItem sInput = new TextInputItem(0x219, "", 50);

        final MenuEntry2[] items = new MenuEntry2[]{titleInput, subtitleInput, descriptionInput, regionSelector, kInput, sInput};

        boolean[] result = null;
        int     cmd;
        while ((cmd = new ItemForm(title, items).show(ItemForm.PRIMARY_COMMAND, ItemForm.SECONDARY_COMMAND)) != -1) {
            // An empty title or subtitle shows a message and reopens the form with the entered
            // values kept, also when the form is confirmed unchanged.
            if ("".equals(titleInput.getText()) || "".equals(subtitleInput.getText())) {
                MessageDialog.showMessageKey(0x3e);
                continue;
            }
            // Command 0 is seen only after the empty-field check, so it too is refused while
            // either field is empty.
            if (cmd == 0) {
                result = new boolean[]{false, false};
                break;
            }

            // The route is marked uninitialised on every accepted confirmation, even when no field
            // changed.
            route.setInitialized(false);
            // A field counts as changed when its text differs from the route, so a value typed
            // before the message is written back too.
            if (!titleInput.getText().equals(route.getTitle())) {
                // A new title clears sequence, weight and rating; a new subtitle clears weight and
                // rating, and a new description only rating.
                route.setTitle(titleInput.getText());
                route.setSequence(-1);
                route.setWeight(-1);
                route.setRating(-1);
            }

            if (!subtitleInput.getText().equals(route.getSubtitle())) {
                route.setSubtitle(subtitleInput.getText());
                route.setWeight(-1);
                route.setRating(-1);

                if (!"".equals(route.getSubtitle())) {
                    // Saves the title, the new subtitle and the weight, which was just set to -1.
                    saveUserLocation(route);
                }
            }

            if (!descriptionInput.getText().equals(route.getDescription())) {
                route.setDescription(descriptionInput.getText());
                route.setRating(-1);
            }

            if (codeInput.isVisible()) {
                route.setCode(codeInput.getText());
            }

            // The number is rebuilt from the region, K and S fields on each confirmation, so it
            // becomes empty when they are.
            route.setNumber(buildCityLabel(regionSelector, kInput, sInput));
            result = new boolean[]{true, false};
            break;
        }

        if (result == null) {
            result = new boolean[]{false, true};
        }
        return result;
    }

    /**
     * For text input, K and S parts get a fixed Cyrillic prefix; a leading prefix the user typed,
     * in either case, is removed first so it is not doubled. The fields start empty, so any text
     * in them was typed in this or an earlier showing of the form.
     */
    private static String buildCityLabel(final MenuEntry2 regionSelector, final TextInputItem kInput, final TextInputItem sInput) {
        final StringBuffer number = new StringBuffer();
        if (regionSelector instanceof TextInputItem) {
            final TextInputItem c = (TextInputItem) regionSelector;
            // Example: region 77, K typed as к12 and S as 5 give 77К12С5.
            number.append(c.getText());
            String k = kInput.getText();
            if (!k.equals("")) {
                if (k.startsWith("\u043a") || k.startsWith("\u041a")) {
                    k = k.substring(1);
                }
                if (k.length() > 0) {
                    number.append("\u041a").append(k);
                }
            }
            String s = sInput.getText();
            if (!s.equals("")) {
                if (s.startsWith("\u0441") || s.startsWith("\u0421")) {
                    s = s.substring(1);
                }
                if (s.length() > 0) {
                    number.append("\u0421").append(s);
                }
            }

        } else if (regionSelector instanceof IntegerField) {
            final IntegerField regionNumber = (IntegerField) regionSelector;
            // A zero value adds nothing.
            number.append(regionNumber.getValue() == 0 ? "" : Integer.toString(regionNumber.getValue()));
        }
        return number.toString();
    }

    private static MenuEntry2 createRegionField(final RouteEntry route) {
        // The route is not consulted, so the region field always starts empty.
        return new TextInputItem(0x25c, "", 50);
    }

    public static RouteEntry loadUserLocation() {
        final RouteEntry route = new RouteEntry();

        final PreferenceRegistry config = AppController.getInstance().getProfileStore().getPrefs();
        // The title falls back to a trimmed string-table entry when no country name is stored.
        route.setTitle(config.getString("user.my_country_name", StringTable.getString(0x253).trim()));
        String cityName = config.getString("user.my_city_name", null);
        if (cityName != null) {
            // A stored name such as A/B is cut to A and leaves the weight unset. A name without a
            // slash also restores the weight from the stored city id, truncated to int, default
            // -1. With no stored name, the subtitle is not set.
            final int subAreaTrim = cityName.indexOf('/');
            if (subAreaTrim >= 0) {
                cityName = cityName.substring(0, subAreaTrim);
            } else {
                route.setWeight((int) config.getLong("user.my_city_id", -1));
            }
            route.setSubtitle(cityName);
        }

        return route;
    }

    static void saveUserLocation(final RouteEntry route) {
        final AppController uctl = AppController.getInstance();
        // The keys and values are parallel arrays written in one call, with the weight boxed as a
        // Long so loadUserLocation can read it with getLong.
        uctl.getProfileStore().getPrefs().putValues(
                new String[]{"user.my_city_name", "user.my_city_id", "user.my_country_name"},
                new Object[]{route.getSubtitle(),
                        new Long(route.getWeight()),
                        route.getTitle()});
    }
}
