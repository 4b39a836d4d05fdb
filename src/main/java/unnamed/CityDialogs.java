/*
 * Drives the interactive flow for filling a ProfileData with a city address. Country names come
 * from the stats store's groups, and background task 90 runs to fetch them when the groups are
 * missing. selectCity then asks the server for matching entries through task 611, lets the user
 * pick and confirm one, and copies it into the destination. If that fails, it falls back to
 * editCity's form and loops. ensureCountry, citiesOf and countryChoices build the menus. The
 * chosen city and country are written to preferences under the "user.my_city_name",
 * "user.my_city_id" and "user.my_country_name" keys.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

public class CityDialogs
{
  /**
   * Builds a labelled, sep-joined summary. Author and region always appear, and the other fields
   * appear only when non-empty. The tag is also left out when it equals "0", and a non-empty label
   * is placed in front of it.
   */
  public static String formatAddress( ProfileData intersection, String sep )
  {
    final StringBuffer sb = new StringBuffer();
    sb.append( StringTable.getString( 601 ) );
    sb.append( intersection.getAuthor() );
    String name2 = intersection.getName2();
    if( name2.length() != 0 )
    {
      sb.append( sep ).append( StringTable.getString( 592 ) ).append( name2 );
    }
    String text = intersection.getTitle();
    if( text.length() != 0 )
    {
      sb.append( sep ).append( StringTable.getString( 608 ) ).append( text );
    }
    sb.append( sep ).append( StringTable.getString( 47 ) ).append( intersection.getRegion() );
    text = intersection.getGenre();
    if( text.length() != 0 )
    {
      sb.append( sep ).append( StringTable.getString( 536 ) ).append( text );
    }
    text = intersection.getCategory();
    if( text.length() != 0 )
    {
      sb.append( sep ).append( StringTable.getString( 535 ) ).append( text );
    }
    text = intersection.getTag();
    if( text.length() != 0 && !text.equals( "0" ) )
    {
      sb.append( sep ).append( StringTable.getString( 292 ) );
      final String prefix = intersection.getLabel();
      if( prefix.length() != 0 )
        sb.append( prefix ).append( ' ' );
      sb.append( text );
    }

    if( intersection.getNote().length() != 0 )
    {
      sb.append( sep ).append( StringTable.getString( 58 ) ).append( intersection.getNote() );
    }

    return sb.toString();
  }

  /**
   * Labels each Record with formatEntry. A distance is appended only when dists matches items in
   * length. Each distance goes through FixedMath.toFixed and is then divided by 10 before
   * formatting. An empty list shows message 603 and returns null.
   */
  private static ProfileData pickFromList( Record[] items, int[] dists )
  {
    LabeledValue[] choices = new LabeledValue[items.length];
    StringBuffer bu = new StringBuffer();
    for( int i = 0; i < items.length; i++ )
    {
      bu.delete( 0, bu.length() );
      String name = formatEntry( items[i] );
      bu.append( name );
      if( dists.length == items.length )
        bu.append( ' ' ).append( '(' ).append( FormatUtil.formatDistance( FixedMath.toFixed( dists[i] ) / 10 ) ).append( ')' );
      choices[i] = new LabeledValue( bu.toString() );
    }

    if( choices.length == 0 )
    {
      MessageDialog.showMessageKey( 603 );
      return null;
    }

    final String title = StringTable.getString( 594 );

    MenuEntry result;
    final AppController ctxt = AppController.getInstance();
    Callback menu = ctxt.getScreenManager().show( title, choices );
    ProfileData picked;
    String phone;
    String longdesc;
    ConfirmDialog cd;

    // Keeps re-showing the menu until a pick is confirmed or the menu returns no target, which
    // returns null. Declining a confirmation returns to the list.
    while( true )
    {
      result = menu.getSnapshot();

      if( result.target == null )
      {
        return null;
      }
      else
      {
        // The menu index maps straight back into items, so choices must stay in the same order as
        // items.
        picked = (ProfileData)items[result.index];
        phone = FormatUtil.sanitizeDialString( picked.getTag() );
        longdesc = formatAddress( picked, "\n" );

        // When sanitizing the tag yields no dial string, the pick is confirmed through askNo with
        // message 53. Otherwise a ConfirmDialog built from the dial string decides.
        if( phone == null )
        {
          // phone not set
          if( MessageDialog.askNo( StringTable.getString( 53 ), longdesc ) )
            return picked;
        }
        else
        {
          // call with confirm
          cd = new ConfirmDialog( phone, longdesc );
          if( cd.isConfirmed() )
            return picked;
        }
      }
    }
  }

  /**
   * Only ProfileData entries produce text; any other Record gives an empty label.
   */
  private static String formatEntry( Record o )
  {
    final StringBuffer bu = new StringBuffer();

    if( o instanceof ProfileData )
    {
      ProfileData intr = (ProfileData)o;

      bu.append( intr.getAuthor() );
      if( intr.getRegion().length() != 0 )
        bu.append( ' ' ).append( intr.getRegion() );
      if( intr.getGenre().length() != 0 )
        bu.append( ' ' ).append( intr.getGenre() );
      if( intr.getCategory().length() != 0 )
        bu.append( ' ' ).append( intr.getCategory() );
    }

    return bu.toString();
  }

  /**
   * Returns the entry names of the first group whose name equals country.
   */
  private static LabeledValue[] citiesOf( String country )
  {
    final AppController ctxt = AppController.getInstance();

    // get cities for the specified country
    RouteGroups stats = ctxt.getProfileStore().getStatsStore();
    PoicBlock[] tiers = stats.getGroups();

    if( null == tiers )
    {
      // try to update the city database
      if( BackgroundTask.runTaskByIdSimple(
          90,
          new SyncRequestHandler() ) )
      {
        tiers = stats.getGroups();
      }
      else
      {
        MessageDialog.showWarningKey( 513 );
      }
    }

    Entry[] children = null;
    for( int i = 0; i < tiers.length; i++ )
    {
      if( tiers[i].getName().equals( country ) )
      {
        children = tiers[i].getEntries();
        break;
      }
    }

    final LabeledValue[] cityChoices = new LabeledValue[children.length];
    for( int i = 0; i < cityChoices.length; i++ )
    {
      cityChoices[i] = new LabeledValue( children[i].getName() );
    }

    return cityChoices;
  }

  /**
   * Slot 0 holds string 514 and the groups follow shifted by one. ensureCountry and selectCity
   * rely on slot 0 to detect the "other" choice. Returns null when no groups exist even after a
   * sync attempt.
   */
  private static LabeledValue[] countryChoices()
  {
    // get countries
    final AppController context = AppController.getInstance();
    RouteGroups stats = context.getProfileStore().getStatsStore();
    PoicBlock[] tiers = stats.getGroups();

    if( null == tiers || tiers.length == 0 )
    {
      if( BackgroundTask.runTaskByIdSimple(
          90,
          new SyncRequestHandler() ) )
      {
        tiers = stats.getGroups();
      }
      else
      {
        MessageDialog.showWarningKey( 513 );
      }
    }

    if( tiers == null || tiers.length == 0 )
      return null;

    final LabeledValue[] countries = new LabeledValue[tiers.length + 1];
    countries[0] = new LabeledValue( StringTable.getString( 514 ) );
    for( int i = 0; i < tiers.length; i++ )
    {
      countries[i + 1] = new LabeledValue( tiers[i].getName() );
    }

    return countries;
  }

  /**
   * Returns true once a server entry is picked and copied into destination. Returns false when no
   * countries exist, no start is chosen, or the country menu is cancelled.
   */
  public static boolean selectCity( final String dlgTitle, final ProfileData destination, final GpsCoordinate initPosition )
  {
    // set the country
    LabeledValue[] countries = countryChoices();
    if( countries == null )
      return false;
    final String title = StringTable.getString( 296 );
    final AppController ctxt = AppController.getInstance();
    final Callback countryMenu = ctxt.getScreenManager().show( title, countries );
    MenuEntry result;
    LabeledValue chosen;

    // ensure bookmarked position is present for server requests
    GpsCoordinate effective = null;
    if( initPosition != null )
    {
      // An uninitialized position is filled from the location provider, but only when its type
      // equals TypedRecord.typeCode(). effective then receives its own copy.
      if( !initPosition.isInitialized() )
        if( initPosition.getType() == TypedRecord.typeCode() )
        {
          initPosition.copyFrom( CoordinateWaiter.obtainCoordinate( ctxt.getLocationProvider() ) );
        }
      effective = new GpsCoordinate();
      effective.copyFrom( initPosition );
    }

    while( true )
    {
      // current/bookmarked location
      if( initPosition == null )
        // current location
        if( ( effective = LocationPicker.pickStart() ) == null )
          return false;

      PreferenceRegistry sett = ctxt.getProfileStore().getSettings();
      // A missing country defaults to the stored preference, or to trimmed string 595, before the
      // server query.
      if( destination.getCache() == null )
      {
        destination.setCache( defaultCountry( sett ) );
      }

      // retrieve server list of cities
      ServerSyncReply srv = new ServerSyncReply( destination, effective );

      if( BackgroundTask.runTaskByIdSimple( 611, srv ) )
      {
        // city selection
        final ProfileData picked = pickFromList( srv.getItems(), srv.getIndices() );

        if( picked != null )
        {
          // set all the fields of current city address
          destination.setAuthor( picked.getAuthor() );
          destination.setName2( picked.getName2() );
          destination.setLevel( picked.getLevel() );
          destination.setTitle( picked.getTitle() );
          destination.setSlot( picked.getSlot() );
          destination.setRegion( picked.getRegion() );
          destination.setGenre( picked.getGenre() );
          destination.setCategory( picked.getCategory() );
          destination.setTag( picked.getTag() );
          destination.setLabel( picked.getLabel() );
          destination.setNote( picked.getNote() );
          destination.setCode( picked.getCode() );
          destination.setCache( picked.getCache() );

          // The fields are set one by one first and then copyFrom is applied.
          destination.copyFrom( picked );
          saveCityPreference( destination, sett );
          return true;
        }
      }

      // no luck
      if( editCity( dlgTitle, destination )[1] )
      {
        result = countryMenu.getSnapshot();
        if( result.target != null )
        {
          chosen = result.target;
          destination.setName2( (chosen == countries[0])
                                    ? ""
                                    : chosen.getName() );
        }
        else
        {
          // user not selecting the country
          return false;
        }
      }
    }
  }

  /**
   * The city name is stored with id -1. The country is stored only when the cache is not an empty
   * string.
   */
  private static void saveCityPreference( ProfileData intr, PreferenceRegistry settings )
  {
    if( !"".equals( intr.getRegion() ) )
      settings.putValues(
          new String[] { "user.my_city_name", "user.my_city_id" },
          new Object[] { intr.getRegion(), new Long( -1 ) } );
    if( !"".equals( intr.getCache() ) )
      settings.putString( "user.my_country_name", intr.getCache() );
  }

  /**
   * Returns {false, true} when no country is chosen or the form returns -1. Returns {false, false}
   * when it returns 0. Returns {true, false} after the fields are copied into intr.
   */
  public static boolean[] editCity( String dlgTitle, ProfileData intr )
  {
    if( !ensureCountry( intr ) )
    {
      return new boolean[] { false, true };
    }

    PreferenceRegistry prefs = AppController.getInstance().getProfileStore().getSettings();
    String strv = intr.getCache();
    if( strv == null )
      strv = defaultCountry( prefs );
    final TextInputItem itemCountry = new TextInputItem(
        61, strv, 50 );
    final TextInputItem itemPrimary = new TextInputItem(
        605, intr.getAuthor(), 50 );
    final TextInputItem itemCity = new TextInputItem( 592, intr.getName2(), 50 );
    final TextInputItem txt = new TextInputItem( 47, intr.getRegion(), 50 );
    final TextInputItem itemCenter = new TextInputItem( 536, intr.getGenre(), 50 );
    final TextInputItem itemPhone = new TextInputItem( 292, intr.getTag(), 50 );
    itemPhone.setConstraints( TextField.PHONENUMBER );

    final MenuEntry2[] edits = new MenuEntry2[] {
        itemCountry, itemPrimary, itemCity, txt, itemCenter, itemPhone };
    final int i =
        new ItemForm( dlgTitle, edits ).show(
            ItemForm.PRIMARY_COMMAND,
            ItemForm.SECONDARY_COMMAND );

    // show's result is read as -1 for one outcome and 0 for another. Any other value falls through
    // and applies the edits.
    if( i == -1 )
    {
      // do not send
      return new boolean[] { false, true };
    }
    else if( i == 0 )
    {
      // ignore
      return new boolean[] { false, false };
    }

    // sending

    if( itemCountry.isVisible() && !"".equals( itemCountry.getText() ) )
      prefs.putString( "user.my_country_name", itemCountry.getText() );
    intr.setCache( itemCountry.getText() );

    intr.setAuthor( itemPrimary.getText() );

    // Changing name2 resets the level to -1.
    if( itemCity.isVisible() )
    {
      intr.setName2( itemCity.getText() );
      intr.setLevel( -1 );
    }
    intr.setInitialized( false );

    final String city = txt.getText();
    intr.setRegion( city );
    intr.setGenre( itemCenter.getText() );

    intr.setTag( itemPhone.getText() );
    intr.setInitialized( false );
    // The city name goes to preferences with id -1 only when its field is visible.
    if( txt.isVisible() )
    {
      prefs.putString( "user.my_city_name", city );
      prefs.putLong( "user.my_city_id", -1 );
    }

    return new boolean[] { true, false };
  }

  /**
   * Falls back to string 595, trimmed, when no country is stored.
   */
  private static String defaultCountry( PreferenceRegistry prefs )
  {
    return prefs.getString( "user.my_country_name", StringTable.getString(
        595 ).trim() );
  }

  /**
   * Runs only when name2 is empty, and stores the chosen country or city in name2. Returns false
   * only when the country list is unavailable or the country menu is cancelled.
   */
  public static boolean ensureCountry( ProfileData intr )
  {

    // set the country
    if( intr.getName2() == null || "".equals( intr.getName2() ) )
    {
      LabeledValue[] countries = countryChoices();
      if( countries == null )
        return false;
      final String title = StringTable.getString( 296 );
      final AppController context = AppController.getInstance();
      final Callback countryMenu = context.getScreenManager().show( title, countries );

      while( true )
      {
        final MenuEntry result1 = countryMenu.getSnapshot();
        if( result1.target == null )
        {
          return false;
        }
        else
        {
          // Slot 0 is the "other" entry from countryChoices, so name2 is set to empty.
          if( 0 == result1.index )
          {
            // other country
            intr.setName2( "" );
            break;
          }
          else
          {
            // select a city
            final Command otherCommand = new Command( StringTable.getString( 447 ), Command.ITEM, 100 );

            // get cities for the specified country
            LabeledValue[] cityChoices = citiesOf( result1.target.getName() );

            // show menu with both radio buttons and command
            final MenuEntry result2 =
                context.getScreenManager().showWithMenu( StringTable.getString(
                    448 ), cityChoices, new Command[] { otherCommand } ).getSnapshot();

            // The "other" command stores the country name in name2. A city pick stores the city
            // name. A back press loops to the country menu again.
            if( result2.command == otherCommand )
            {
              // other city button pressed
              intr.setName2( result1.target.getName() );
              break;
            }
            else if( result2.target != null )
            {
              // a city choice selected
              intr.setName2( result2.target.getName() );
              break;
            }
            // back button pressed: show the countries again
          }

        }
      }
      // countries menu loop
    }
    return true;
  }

  /**
   * Starts with an empty name2, so ensureCountry will prompt. Country and city are filled only
   * when preferences hold them, which leaves the form blank otherwise.
   */
  public static ProfileData newCityInfo()
  {

    final ProfileData intr = new ProfileData();
    intr.setName2( "" );

    // get stored city properties
    PreferenceRegistry prefs = AppController.getInstance().getProfileStore().getSettings();
    String city = prefs.getString( "user.my_city_name", null );
    String country = prefs.getString( "user.my_country_name", null );

    if( country != null )
      intr.setCache( country );
    // so that if it isn't known the form will be blank
    if( city != null )
    {
      intr.setRegion( city );
    }

    return intr;
  }

}
