/*
 * Runs the app's main screen: a navigation drawer whose rows map to content fragments, which
 * openFragment swaps into the content frame. onCreate builds the drawer list, checks Google Play
 * services and the stored UUID, and opens a screen picked by the launch intent's action, or offers
 * by default. The profile header row does not open a screen; it shows a login or logout dialog
 * instead. Two broadcast receivers, registered in onResume and removed in onPause, refresh the
 * unseen-item badges from the database. LogoutTask posts the stored credentials to the server in
 * the background, clears the local profile and returns to offers, using the openOffers flag when
 * the state is already saved.
 */
package lv.calbedex.CalbeDex.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import lv.calbedex.CalbeDex.CalbeDex;
import lv.calbedex.CalbeDex.R;
import lv.calbedex.CalbeDex.UuidService;
import lv.calbedex.CalbeDex.adapters.NavigationAdapter;
import lv.calbedex.CalbeDex.fragments.CitiesFragment;
import lv.calbedex.CalbeDex.fragments.ClientCardFragment;
import lv.calbedex.CalbeDex.fragments.HotnewsFragment;
import lv.calbedex.CalbeDex.fragments.LoginFragment;
import lv.calbedex.CalbeDex.fragments.NearestDinoFragment;
import lv.calbedex.CalbeDex.fragments.NotificationsFragment;
import lv.calbedex.CalbeDex.fragments.OffersFragment;
import lv.calbedex.CalbeDex.fragments.SosFragment;
import lv.calbedex.CalbeDex.helpers.DatabaseHelper;
import lv.calbedex.CalbeDex.models.NavigationItem;
import lv.calbedex.CalbeDex.models.Offer;
import lv.calbedex.CalbeDex.preferences.ApplicationPreferences;
import lv.calbedex.CalbeDex.preferences.MyDinoPreferences;

public class MainActivity extends AppCompatActivity {

    private static final String  TAG                             = "MainActivity";
    /**
     * Values 0 to 7 are both the ids stored in each NavigationItem and the row positions made by
     * getNavigationItems, because the rows are added in that order; the click listener and
     * openFragment treat a row position as one of these ids. FRAGMENT_LOGIN has no row, and
     * FRAGMENT_NONE tells updateUnseenCount to recompute every badge.
     */
    public  static final int     FRAGMENT_PROFILE                = 0;
    public  static final int     FRAGMENT_OFFERS                 = 1;
    public  static final int     FRAGMENT_HOT_NEWS               = 2;
    public  static final int     FRAGMENT_CLIENT_CARD            = 3;
    public  static final int     FRAGMENT_NOTIFICATIONS          = 4;
    public  static final int     FRAGMENT_STORES                 = 5;
    public  static final int     FRAGMENT_NEAREST_DINO           = 6;
    public  static final int     FRAGMENT_SOS                    = 7;
    public  static final int     FRAGMENT_LOGIN                  = 999;
    public  static final int     FRAGMENT_NONE                   = -1;
    /**
     * Intent actions that onCreate reads once, so that an activity started with one of them opens
     * that screen directly instead of the default.
     */
    public  static final String  OPEN_FRAGMENT_OFFERS            = "lv.calbedex.CalbeDex.intent.action.OPEN_FRAGMENT_OFFERS";
    public  static final String  OPEN_FRAGMENT_HOT_NEWS          = "lv.calbedex.CalbeDex.intent.action.OPEN_FRAGMENT_HOT_NEWS";
    public  static final String  OPEN_FRAGMENT_NOTIFICATIONS     = "lv.calbedex.CalbeDex.intent.action.OPEN_FRAGMENT_NOTIFICATIONS";

    private DrawerLayout         mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * mDrawerTitle is shown in the action bar while the drawer is open; mTitle is the current
     * screen's title, shown once it closes.
     */
    private CharSequence         mDrawerTitle;
    private CharSequence         mTitle;
    private ListView             mListView;
    private RelativeLayout       mRelativeLayout;
    /**
     * The fragment most recently created by openFragment; it keeps that value from one call to the
     * next.
     */
    private Fragment             fragment                        = null;
    /**
     * Set when a logout ends after the state was saved, so onResume() opens the offers screen.
     */
    private boolean              openOffers                      = false;

    private List<NavigationItem>        mItems;
    private NavigationAdapter           mNavigationAdapter;

    /**
     * Holds this activity so the dialog listener can build a LogoutTask, which casts the context
     * back to MainActivity.
     */
    public  Context mContext;

    /**
     * Request code attached to the Play services error dialog that checkPlayServices shows.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_main );

        mContext = this;

        // Both titles start as the activity title; after this only updateTitle changes mTitle, and
        // nothing changes mDrawerTitle.
        mTitle = mDrawerTitle = getTitle();

        // On an unsupported device this calls finish(), but finish() does not stop this method, so
        // the rest of the setup below still runs.
        checkPlayServices();
        checkUuid();

        mDrawerLayout = (DrawerLayout) findViewById( R.id.drawer_layout );
        mListView = (ListView) findViewById( R.id.navigation );
        mRelativeLayout = (RelativeLayout) findViewById( R.id.left_drawer );

        // Only development builds show this banner; otherwise the view keeps the visibility set in
        // the layout.
        TextView tv = (TextView) findViewById( R.id.message );
        if( ((CalbeDex) getApplication()).getIsDevelopmentVersion() ) {
            tv.setVisibility( View.VISIBLE );
            tv.setText( R.string.development );
        }

        // The toggle ties the action bar's home button to the drawer and, as the drawer settles
        // open or closed, swaps the bar title between mDrawerTitle and mTitle.
        mDrawerToggle = new ActionBarDrawerToggle(
            this,
            mDrawerLayout,
            R.string.drawer_open,
            R.string.drawer_close
        ) {

            // Called when a drawer has settled in a completely closed state.
            public void onDrawerClosed( View view ) {
                super.onDrawerClosed( view );
                ActionBar actionBar = getSupportActionBar();
                if( actionBar != null ) {
                    actionBar.setTitle( mTitle );
                }
                // Creates call to onPrepareOptionsMenu()
                supportInvalidateOptionsMenu();
            }

            // Called when a drawer has settled in a completely open state.
            public void onDrawerOpened( View drawerView ) {
                super.onDrawerOpened( drawerView );
                ActionBar actionBar = getSupportActionBar();
                if( actionBar != null ) {
                    actionBar.setTitle( mDrawerTitle );
                }
                // Creates call to onPrepareOptionsMenu()
                supportInvalidateOptionsMenu();
            }
        };

        // Without this listener the toggle's open and closed callbacks would never run, and the
        // indicator would not follow the drawer.
        mDrawerLayout.addDrawerListener( mDrawerToggle );

        mItems = getNavigationItems();
        mNavigationAdapter = new NavigationAdapter( this, mItems );
        mListView.setAdapter( mNavigationAdapter );
        // Every badge is filled in before the list is first shown.
        updateUnseenCount( FRAGMENT_NONE );

        // Row 0 is the profile header: it shows a dialog offering logout or login, depending on
        // the stored login state. Any other row passes its position straight to openFragment,
        // where it is read as a FRAGMENT_* id.
        mListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {

                if( position == FRAGMENT_PROFILE ) {
                    AlertDialog.Builder builder = new AlertDialog.Builder( parent.getContext() );

                    if( MyDinoPreferences.getInstance().getIsLoggedIn() ) {
                        builder.setMessage( R.string.profile_logout_message );
                        builder.setPositiveButton( R.string.logout, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick( DialogInterface dialog, int id ) {
                                // The task runs in the background and shows a progress dialog that
                                // cannot be cancelled until it finishes.
                                new LogoutTask( mContext ).execute();
                            }
                        });
                    }
                    else {
                        builder.setMessage( R.string.profile_login_message );
                        builder.setPositiveButton( R.string.login, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick( DialogInterface dialog, int id ) {
                                // FRAGMENT_LOGIN (999) lies outside the list, so openFragment
                                // handles it without reading a row.
                                openFragment( FRAGMENT_LOGIN );
                            }
                        });
                    }

                    builder.setNegativeButton( R.string.cancel, null );
                    builder.show();
                }
                else {
                    openFragment( position );
                }
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if( actionBar != null ) {
            // The home button this enables is sent to the drawer toggle in onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled( true );
            actionBar.setHomeButtonEnabled( true );
        }

        // The action is cleared on the intent itself because getIntent() returns that same object
        // when the activity is recreated, for example after rotation; without this the same screen
        // would open again, on top of the one the user had moved to.
        final String action = getIntent().getAction();
        getIntent().setAction( null );

        if( action != null && action.equals( OPEN_FRAGMENT_OFFERS ) ) {
            openFragment( FRAGMENT_OFFERS );
        }
        else if( action != null && action.equals( OPEN_FRAGMENT_HOT_NEWS ) ) {
            openFragment( FRAGMENT_HOT_NEWS );
        }
        else if( action != null && action.equals( OPEN_FRAGMENT_NOTIFICATIONS ) ) {
            openFragment( FRAGMENT_NOTIFICATIONS );
        }
        else if( savedInstanceState == null ) {
            openFragment( FRAGMENT_OFFERS );
        }
    }

    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        // Saves the highlighted row so the drawer shows the same selection after recreation.
        outState.putSerializable( "active-item", mNavigationAdapter.getActiveItem() );
    }

    @Override
    protected void onRestoreInstanceState( @NonNull Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
        // Restores the highlight and redraws the list, so the row matches the fragment that the
        // fragment manager brings back.
        mNavigationAdapter.setActiveItem( savedInstanceState.getInt( "active-item" ) );
        mNavigationAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeated on every resume, so a state change made while the activity was in the
        // background, such as Play services or a stored UUID, is picked up.
        checkPlayServices();
        checkUuid();

        // The receivers are active only while the activity is in the foreground. Each registration
        // is paired with an unregister in onPause, and unregistering a receiver that is not
        // registered throws.
        registerReceiver( updateReceiver, new IntentFilter( "lv.calbedex.CalbeDex.intent.action.UPDATE_COMPLETED" ) );
        registerReceiver( notificationReceiver, new IntentFilter( "lv.calbedex.CalbeDex.intent.action.NOTIFICATION_RECEIVED" ) );

        // LogoutTask sets openOffers when it finishes after onSaveInstanceState, when a fragment
        // commit would have thrown.
        if( openOffers ) {
            openOffers = false;
            openFragment( FRAGMENT_OFFERS );
            // Run now, so the screen from before the logout is not resumed first.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver( notificationReceiver );
        unregisterReceiver( updateReceiver );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        getMenuInflater().inflate( R.menu.main, menu );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean handled;

        // The drawer toggle sees the item first and returns true for the home button, which opens
        // or closes the drawer; only other items reach the switch.
        if( !mDrawerToggle.onOptionsItemSelected( item ) ) {
            switch( item.getItemId() ) {
                case R.id.action_settings: {
                    Intent intent = new Intent( this, SettingsActivity.class );
                    startActivity( intent );
                    handled = true;
                    break;
                }
                default:
                    handled = super.onOptionsItemSelected( item );
            }
        }
        else {
            handled = true;
        }

        return handled;
    }

    @Override
    protected void onPostCreate( Bundle savedInstanceState ) {
        super.onPostCreate( savedInstanceState );
        // Called after state restore, so the drawer indicator matches whether the restored drawer
        // is open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );
        // Passes configuration changes on so the toggle can refresh its indicator.
        mDrawerToggle.onConfigurationChanged( newConfig );
    }

    /**
     * The new title is always kept in mTitle, but it is shown only when the drawer is closed.
     * While the drawer is open the bar keeps mDrawerTitle, and onDrawerClosed shows mTitle later.
     */
    public void updateTitle( String title ) {
        ActionBar actionBar = getSupportActionBar();
        if( actionBar != null ) {
            mTitle = title;
            if( !mDrawerLayout.isDrawerOpen( mRelativeLayout ) ) {
                actionBar.setTitle( mTitle );
            }
            else {
                actionBar.setTitle( mDrawerTitle );
            }
        }
    }

    /**
     * position is a drawer row index, or FRAGMENT_LOGIN. For example, 3 reads row 3, whose id is
     * FRAGMENT_CLIENT_CARD, highlights row 3 and shows ClientCardFragment. FRAGMENT_LOGIN keeps
     * fragment_nr at 999 for LoginFragment but highlights row 0.
     */
    public void openFragment( int position ) {
        NavigationItem item;
        int fragment_nr = position;

        if( position == FRAGMENT_LOGIN ) {
            // The login screen has no row of its own, so the profile header row is highlighted
            // instead.
            position = FRAGMENT_PROFILE;
        }
        else if( position == FRAGMENT_PROFILE ) {
            // The profile row has no screen; its dialog is handled in the click listener.
            return;
        }
        else {
            // The row's stored id picks the fragment, so position must be a valid row index of the
            // adapter.
            item = (NavigationItem) mListView.getItemAtPosition( position );
            fragment_nr = item.getFragment();
        }
        // The highlight is set before the fragment is created, and the list is redrawn to show it.
        mNavigationAdapter.setActiveItem( position );
        mNavigationAdapter.notifyDataSetChanged();

        switch( fragment_nr ) {
            case FRAGMENT_CLIENT_CARD:
                fragment = new ClientCardFragment();
                break;
            case FRAGMENT_HOT_NEWS:
                fragment = new HotnewsFragment();
                break;
            case FRAGMENT_NEAREST_DINO:
                fragment = new NearestDinoFragment();
                break;
            case FRAGMENT_NOTIFICATIONS:
                fragment = new NotificationsFragment();
                break;
            case FRAGMENT_OFFERS:
                fragment = new OffersFragment();
                break;
            case FRAGMENT_STORES:
                fragment = new CitiesFragment();
                break;
            case FRAGMENT_SOS:
                fragment = new SosFragment();
                break;
            case FRAGMENT_LOGIN:
                fragment = new LoginFragment();
                break;
        }

        if( fragment != null ) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            // Clears the back stack first, so Back from the new screen does not return to screens
            // opened inside earlier fragments. popBackStackImmediate pops at once, so the count
            // falls on each pass of the loop.
            while( fragmentManager.getBackStackEntryCount() != 0 ) {
                fragmentManager.popBackStackImmediate();
            }

            transaction.replace( R.id.content_frame, fragment );
            // commit() only schedules the change; onResume forces it to run with
            // executePendingTransactions, and a commit after the state is saved would throw, which
            // is why LogoutTask defers it.
            transaction.commit();

            // The drawer closes only when a fragment was created.
            mDrawerLayout.closeDrawer( mRelativeLayout );
        }
    }

    /**
     * The order of the adds fixes the row positions, and these must equal each row's FRAGMENT_*
     * id, because openFragment and the click listener treat a position as that id. The profile
     * header row is built with an id only, with no title or icon.
     */
    private List<NavigationItem> getNavigationItems() {
        List<NavigationItem> items = new ArrayList<>();

        items.add( new NavigationItem( FRAGMENT_PROFILE ) );
        items.add( new NavigationItem( FRAGMENT_OFFERS, R.string.navigation_offers, R.drawable.navigation_offers ) );
        items.add( new NavigationItem( FRAGMENT_HOT_NEWS, R.string.navigation_hot_news, R.drawable.navigation_hotnews ) );
        items.add( new NavigationItem( FRAGMENT_CLIENT_CARD, R.string.navigation_client_card, R.drawable.navigation_client_card ) );
        items.add( new NavigationItem( FRAGMENT_NOTIFICATIONS, R.string.navigation_notifications, R.drawable.navigation_notifications ) );
        items.add( new NavigationItem( FRAGMENT_STORES, R.string.navigation_stores, R.drawable.navigation_stores ) );
        items.add( new NavigationItem( FRAGMENT_NEAREST_DINO, R.string.navigation_nearest_dino, R.drawable.navigation_nearest_dino ) );
        items.add( new NavigationItem( FRAGMENT_SOS, R.string.navigation_sos, R.drawable.navigation_sos ) );

        return items;
    }

    /**
     * fragment picks the badge to recompute: FRAGMENT_NONE does all five badges, and any other id
     * only the row with that id. The profile, client card and nearest dino rows never get a count
     * here. The adapter is redrawn once, after the loop.
     */
    public void updateUnseenCount( int fragment ) {
        int count;
        DatabaseHelper db = DatabaseHelper.getInstance( this );

        for( NavigationItem item : mItems ) {
            if( fragment == FRAGMENT_NONE || fragment == FRAGMENT_OFFERS ) {
                if( item.getFragment() == FRAGMENT_OFFERS ) {
                    Offer offer = db.getActiveOffer();
                    // For an active offer of type 2, the offer itself counts as one unseen item
                    // until its seen flag is 1; for other types the count is its unseen items.
                    // Unseen adverts are added either way. For example, an unseen type 2 offer
                    // with 3 unseen adverts gives 1 + 3 = 4, while another type with 5 unseen
                    // items and no adverts gives 5.
                    if( offer.getType() == 2 ) {
                        count = (offer.getSeen() != 1 ? 1 : 0);
                    }
                    else {
                        count = db.getUnseenOffersItemsCount( offer.getId() );
                    }
                    count += db.getUnseenOffersAdvertsCount( offer.getId() );
                    item.setCount( count );
                }
            }

            if( fragment == FRAGMENT_NONE || fragment == FRAGMENT_HOT_NEWS ) {
                if( item.getFragment() == FRAGMENT_HOT_NEWS ) {
                    count = db.getUnseenHotnewsItemsCount();
                    item.setCount( count );
                }
            }

            if( fragment == FRAGMENT_NONE || fragment == FRAGMENT_STORES ) {
                if( item.getFragment() == FRAGMENT_STORES ) {
                    count = db.getUnseenStoresCount();
                    item.setCount( count );
                }
            }

            if( fragment == FRAGMENT_NONE || fragment == FRAGMENT_SOS ) {
                if( item.getFragment() == FRAGMENT_SOS ) {
                    count = db.getUnseenSosItemsCount();
                    item.setCount( count );
                }
            }

            if( fragment == FRAGMENT_NONE || fragment == FRAGMENT_NOTIFICATIONS ) {
                if( item.getFragment() == FRAGMENT_NOTIFICATIONS ) {
                    count = db.getUnseenNotificationsCount();
                    item.setCount( count );
                }
            }
        }

        mNavigationAdapter.notifyDataSetChanged();
    }

    /**
     * Returns true only when Play services reports SUCCESS. A problem the user can resolve shows
     * the library's dialog; any other problem logs and finishes the activity. Both cases return
     * false.
     */
    private boolean checkPlayServices() {
        boolean result = true;
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable( this );
        if( resultCode != ConnectionResult.SUCCESS ) {
            if( googleApiAvailability.isUserResolvableError( resultCode ) ) {
                googleApiAvailability.getErrorDialog( this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST )
                    .show();
            }
            else {
                Log.i( TAG, "This device is not supported." );
                finish();
            }

            result = false;
        }

        return result;
    }

    /**
     * With no stored UUID it starts UuidService; otherwise it syncs both preference stores. These
     * two paths exclude each other, so no sync runs while the UUID is missing.
     */
    private void checkUuid() {
        String uuid = ApplicationPreferences.getInstance().getUuid();
        if( uuid == null ) {
            Intent intent = new Intent( this, UuidService.class );
            startService( intent );
        }
        else {
            ApplicationPreferences.getInstance().sync();
            MyDinoPreferences.getInstance().sync();
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, @NonNull String permissions[], @NonNull int[] grantResults ) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        switch( requestCode ) {
            // For request code 100, only a granted first permission opens FRAGMENT_NEAREST_DINO; a
            // denial leaves the current screen as it is.
            case 100:
                // An interrupted request delivers an empty result array
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    openFragment( FRAGMENT_NEAREST_DINO );
                }
                break;
        }
    }

    /**
     * Uses the same check as updateTitle, against the left drawer view.
     */
    public boolean getIsDrawerOpen() {
        return mDrawerLayout.isDrawerOpen( mRelativeLayout );
    }

    //******************* BROADCAST RECEIVERS SECTION **********************************************************************

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        // Badges are refreshed only when the "updated" extra is true; a missing extra reads as
        // false.
        @Override
        public void onReceive( Context context, Intent intent ) {
            boolean updated = intent.getBooleanExtra( "updated", false );
            if( updated ) {
                updateUnseenCount( FRAGMENT_NONE );
            }
        }
    };

    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
            // Only the notifications badge is recomputed; the other rows keep their counts.
            updateUnseenCount( FRAGMENT_NOTIFICATIONS );
        }
    };

    //******************* CLASSES SECTION **********************************************************************

    class LogoutTask extends AsyncTask<Void, Void, String> {

        /**
         * This tag shadows the activity's TAG, so log lines from the task appear under
         * "LogoutTask".
         */
        private static final String TAG = "LogoutTask";

        private ProgressDialog mProgressDialog;
        private CalbeDex        mApp;
        /**
         * mIsNetworkAvailable turns false when the device is offline, when the check request
         * fails, or when it does not answer 200. mResponseCode stays 0 unless the logout POST gets
         * a response.
         */
        private boolean        mIsNetworkAvailable;
        private int            mResponseCode;
        private MainActivity mActivity;

        /**
         * The context must be a MainActivity, because of the cast. The dialog cannot be cancelled,
         * so it blocks the screen from onPreExecute until onPostExecute or onCancelled dismisses
         * it.
         */
        LogoutTask( Context context ) {

            mActivity = (MainActivity) context;
            mApp = (CalbeDex) mActivity.getApplication();
            mProgressDialog = new ProgressDialog( context );
            mProgressDialog.setCancelable( false );
            mProgressDialog.setMessage( context.getString( R.string.login_message ) );
            mIsNetworkAvailable = true;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mProgressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground( Void... params ) {

            // Makes two requests: a GET to "/check" as a reachability test, and only if that
            // answers 200, the logout POST.
            if( !mApp.isNetworkAvailable() ) {
                mIsNetworkAvailable = false;
                return null;
            }
            else {
                try {
                    URL url = new URL( mApp.getApiUrl() + "/check" );
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    int responseCode = connection.getResponseCode();
                    connection.disconnect();
                    // Any status other than 200 from the check is treated like having no network.
                    if( responseCode != HttpURLConnection.HTTP_OK ) {
                        mIsNetworkAvailable = false;
                        return null;
                    }
                }
                catch( IOException e ) {
                    Log.e( TAG, "" + e.getMessage() );
                    mIsNetworkAvailable = false;
                    return null;
                }

                HttpURLConnection connection = null;
                try {
                    // The logout path includes the language stored in the application preferences.
                    URL url = new URL( mApp.getApiUrl() + "/" + ApplicationPreferences.getInstance().getLanguage() + "/my-dino/logout" );
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod( "POST" );
                    // Asks for a gzip-compressed response; the body is unzipped below only when
                    // Content-Encoding says gzip.
                    connection.setRequestProperty( "Accept-Encoding", "gzip" );
                    connection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
                    connection.setUseCaches( false );
                    connection.setDoOutput( true );
                    // A chunk length of 0 uses the default length, so the body is streamed without
                    // setting Content-Length first.
                    connection.setChunkedStreamingMode( 0 );
                    connection.connect();

                    // Uri.Builder is used only to form-encode selector, token and uuid; the
                    // encoded query becomes the request body, matching the form Content-Type set
                    // above.
                    Uri.Builder builder = new Uri.Builder();
                    builder.appendQueryParameter("selector", MyDinoPreferences.getInstance().getSelector() );
                    builder.appendQueryParameter("token", MyDinoPreferences.getInstance().getToken() );
                    builder.appendQueryParameter("uuid", ApplicationPreferences.getInstance().getUuid() );

                    String query = builder.build().getEncodedQuery();
                    OutputStream out = new BufferedOutputStream( connection.getOutputStream() );
                    BufferedWriter writer = new BufferedWriter( new OutputStreamWriter(out, "UTF-8" ) );
                    writer.write( query );
                    writer.close();
                    out.close();

                    // Blocks until the server answers. The status is stored for onPostExecute,
                    // which decides from it whether the server accepted the logout.
                    mResponseCode = connection.getResponseCode();

                    // The error stream is non-null only for error statuses, so the body of a
                    // failed response is read as well; otherwise the normal input stream is used.
                    InputStream in = connection.getErrorStream();
                    if( in == null ) {
                        in = connection.getInputStream();
                    }

                    StringBuilder sb = new StringBuilder();
                    String contentEncoding = connection.getContentEncoding();
                    if( contentEncoding != null && contentEncoding.equalsIgnoreCase( "gzip" ) ) {
                        in = new GZIPInputStream( in );
                    }
                    BufferedReader br = new BufferedReader( new InputStreamReader( in ) );
                    String line;
                    // Lines are joined without separators, so line breaks in the response are
                    // dropped.
                    while( (line = br.readLine() ) != null ) {
                        sb.append( line );
                    }
                    br.close();
                    connection.disconnect();

                    // The finally block below still runs before this value is returned.
                    return sb.toString();
                } catch( IOException e ) {
                    Log.e( TAG, "" + e.getMessage() );
                }
                finally {
                    // Also on an I/O error, so the socket is not left open.
                    if( connection != null ) {
                        connection.disconnect();
                    }
                }
            }

            // Reached when the logout request threw; onPostExecute then gets null with
            // mResponseCode still at its last value.
            return null;
        }

        @Override
        protected void onPostExecute( String result ) {
            super.onPostExecute( result );

            mProgressDialog.dismiss();

            if( mIsNetworkAvailable ) {
                // Only a 200 from the logout marks the profile as synced and clears the selector
                // and token. Any other status leaves it marked as not synced.
                if( mResponseCode == HttpURLConnection.HTTP_OK ) {
                    MyDinoPreferences.getInstance().setSynced( true );
                    MyDinoPreferences.getInstance().setSelector( "" );
                    MyDinoPreferences.getInstance().setToken( "" );
                }
                else {
                    MyDinoPreferences.getInstance().setSynced( false );
                }
                // Development builds log the response body, or "(null)" when there was none.
                if( mApp.getIsDevelopmentVersion() ) {
                    Log.e( TAG, "Logout: " + ((result == null) ? "(null)" : result) );
                }
            }
            else {
                MyDinoPreferences.getInstance().setSynced( false );
            }

            // The local profile is cleared whatever the network outcome, so the user is logged out
            // on the device even when the server was not reached.
            MyDinoPreferences.getInstance().setIsLoggedIn( false );
            MyDinoPreferences.getInstance().setFirstName( "" );
            MyDinoPreferences.getInstance().setLastName( "" );
            MyDinoPreferences.getInstance().setEmail( "" );
            MyDinoPreferences.getInstance().setPhone( "" );
            MyDinoPreferences.getInstance().setImage( "" );
            MyDinoPreferences.getInstance().setClientCard( "" );
            MyDinoPreferences.getInstance().setBarcode( "" );
            MyDinoPreferences.getInstance().setBonus( 0 );
            MyDinoPreferences.getInstance().setHistory( "" );

            // The profile screen has no content of its own, so the user lands on offers after
            // logging out. Once the state is saved a transaction would throw, so it waits for
            // onResume().
            if( mActivity.getSupportFragmentManager().isStateSaved() ) {
                // The task writes the activity's flag directly; onResume reads it, resets it and
                // opens offers.
                mActivity.openOffers = true;
            }
            else {
                mActivity.openFragment( FRAGMENT_OFFERS );
            }
        }
    }
}
