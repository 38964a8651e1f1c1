/*
 * Drives the app's home screen. On creation it fills shared MyApp state (server hosts, user code,
 * preferences, fonts, image loader and a tree of storage folders), then lists the current
 * category's sets from a cached file before asking the server for fresh data. Server replies
 * arrive in onResponse as a chain of tagged requests: the set list, then hints, then an ad flag,
 * with each list saved to a per-category file under pathRoot. The navigation drawer either
 * switches the category id and reloads, or opens other screens. A row tap opens the set, and a
 * quick second tap plays its spoken title, checked with a HEAD request and downloaded into
 * pathTitles when missing.
 */
package net.gartavel.audio;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import es.dmoral.toasty.Toasty;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import net.gartavel.audio.di.AppComponent;
import net.gartavel.audio.items.PlaylistActivity;
import net.gartavel.audio.media.MediaUtils;
import net.gartavel.audio.media.PlayerDispatcher;
import net.gartavel.audio.util.AppRater;
import net.gartavel.audio.util.CustomTypefaceSpan;
import net.gartavel.audio.util.SerializeObject;
import net.gartavel.audio.util.Typefaces;
import net.gartavel.audio.util.loader.AsyncSend;
import net.gartavel.audio.util.loader.DataProvider;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also acts as the DataProvider's customer, so every server reply for a request sent through
 * dataProvider comes back to onResponse with the request path as its tag.
 */
public class MainActivity  extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        DataProvider.DataCustomer {

    /**
     * Created anew by each loadData call; onResponse uses it to send the next request of the
     * chain, so it must be set before the first reply arrives.
     */
    private DataProvider dataProvider;
    /**
     * Label built in onCreate from the subscription status: a fixed text for "android" or "no",
     * otherwise the returned value prefixed with the word for "until".
     */
    private String premiumText;
    /**
     * Holds only the reply being parsed in onResponse and is set back to null once the rows are
     * copied out.
     */
    private JSONArray jsonList;
    /**
     * Rows of the current category, each a map with keys id, name, desc and duration. Filled from
     * the cache file in loadData and replaced by onResponse; MyArrayAdapter reads it by position,
     * so it must not shrink while an adapter sized from it is shown.
     */
    ArrayList<HashMap<String, String>> setList = null;
    /**
     * Application context, used for permission checks, toasts and dialog strings so that these
     * don't hold on to this activity.
     */
    private Context mContext;
    private final String TAG = "MainActivity";
    /**
     * Matched in onRequestPermissionsResult to pick out the storage request made by
     * requestStorageWritingPermission.
     */
    private static final int REQUEST_PERMISSION_CODE = 111;
    private FloatingActionButton fab;
    /**
     * Subscription to the player's playback state, made in onCreate and disposed in onDestroy.
     */
    private Disposable playbackSubscription;

    /**
     * Filled by dependencyInject through the app component; onCreate reads its media session
     * connection, so injection has to happen before that point.
     */
    @Inject PlayerDispatcher playerDispatcher;

    @Override
    public void dependencyInject(AppComponent appComponent) {
        appComponent.inject(this);
    }

    /**
     * Adds one popup row as a map whose keys match the from-array given to the SimpleAdapter in
     * btnMenuMore; the title goes to lbTitle and the drawable id to ivIcon.
     */
    private void addMenuMoreItem(List<HashMap<String, Object>> aList, String _title, int _res) {
        HashMap<String, Object> hm;

        hm = new HashMap<String, Object>();
        hm.put("lbTitle", _title);
        hm.put("ivIcon", _res);
        aList.add(hm);
    }
    /**
     * Called from a button in the layout; builds a three-row popup under the tapped view. Row
     * positions 0, 1 and 2 follow the order of the addMenuMoreItem calls, so reordering those
     * calls changes which action each row runs.
     */
    public void btnMenuMore(View btn) {

        ArrayList<HashMap<String, Object>> aList = new ArrayList<>();
        addMenuMoreItem(aList, "Настройки", R.drawable.ic_settings);
        addMenuMoreItem(aList, "Частые вопросы", R.mipmap.icon_search);
        // The third row's title is stored Base64-encoded; it is decoded into bytes and then turned
        // into a String with the platform default charset.
        byte[] data = Base64.decode("TW9kZGVkIHdpdGgg8J+boQ==", Base64.DEFAULT);
        addMenuMoreItem(aList, new String(data), R.mipmap.icon_star);

        ListPopupWindow popup = new ListPopupWindow(this);

        SimpleAdapter adapter = new SimpleAdapter(this, aList, R.layout.menu_drop_item,
                new String[] { "lbTitle", "ivIcon" },
                new int[] { R.id.lbTitle, R.id.ivIcon }
        );

        popup.setAnchorView(btn);
        popup.setAdapter(adapter);

        // The width is in pixels, so the popup has the same pixel size on every screen density.
        popup.setWidth(720);

        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (position == 0) {
                    startActivity(new Intent(MainActivity.this, InfoActivity.class));
                }
                if (position == 1) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.app-support.example"));
                    startActivity(browserIntent);
                }
                if (position == 2) {
                    // This row's target address is also kept Base64-encoded and is decoded the
                    // same way before being parsed as a Uri.
                    byte[] data = Base64.decode("aHR0cHM6Ly90Lm1lL2FsZXhzdHJhbm5pa2xpdGU=", Base64.DEFAULT);
                    Uri uri = Uri.parse(new String(data));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MainActivity.this.startActivity(intent);
                }
            }
        });
        popup.show();
    };

    /**
     * A back press first closes an open drawer; only when the drawer is closed does the activity
     * handle back normally.
     */
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mContext = getApplicationContext();

        // This first click listener only pauses the player. onResume replaces it with one that
        // also hides the button, and since onResume runs after onCreate, the onResume version is
        // the one in effect.
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playerDispatcher.pause();
            }
        });
        // Hidden until the playback stream reports that the player is playing.
        fab.hide();

        // Each playback state update is moved to the main thread before touching the button, since
        // views may only be changed there. The button shows while MediaUtils reports playing and
        // hides otherwise.
        playbackSubscription = playerDispatcher.mediaSessionConnection.playbackState
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<PlaybackStateCompat>() {
                    @Override
                    public void accept(PlaybackStateCompat playbackStateCompat) throws Exception {
                        if(MediaUtils.isPlaying(playbackStateCompat))
                            fab.show();
                        else
                            fab.hide();
                    }
                });

        // Other screens read the static MyApp fields set here, and so does code later in this
        // method (loadData reads pathRoot), so these assignments must come before loadData runs.
        MyApp.resources = getResources();
        MyApp.apiVersion = Integer.valueOf(android.os.Build.VERSION.SDK);
        MyApp.siteUrl = "m2.app-host.example";
        MyApp.dataUrl = "data.app-host.example";
        MyApp.context = getApplicationContext();
        // Category id 7 is the tales entry in the drawer; the same ids name the cache files and
        // pick the row placeholder images.
        MyApp.currentTypeId = 7;

        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Drops the first eight characters of the device id; with the usual 16-character id this
        // keeps the last eight. An id shorter than eight characters would throw here.
        MyApp.userCode = android_id.substring(8);

        // On failure, appVersion keeps its previous value and startup goes on.
        try {
            MyApp.appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        MyApp.timerRecs = 5;

        MyApp.prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());

        // isPremium returns "android", "no", or another text, which is shown as the end of the
        // subscription.
        String premium = MyApp.isPremium(MyApp.prefs);
        premiumText = "Без подписки";
        if(premium.equals("android")) premiumText = "Подписка: Android";
        else if(premium.equals("no")) premiumText = "Без подписки";
        else premiumText = "До "+premium;

        // When no account has been stored, the user id defaults to "0" and the password to an
        // empty string.
        MyApp.userId = MyApp.prefs.getString("UserId", "0");
        MyApp.userPass = MyApp.prefs.getString("UserPass", "");

        MyApp.setLoadImages = MyApp.prefs.getBoolean("setLoadImages", true);
        // Only the value 2 moves the storage tree to external storage below; any other value keeps
        // it in the app's private files folder.
        MyApp.setExternalStorage = MyApp.prefs.getInt("setExternalStorage", 0);
        try {
            // The push id is set to an empty string, so the not-null check below passes and the id
            // is sent as an empty pid.
            MyApp.myPushId = "";
            Log.e("Firebase id login", "Refreshed token: " + MyApp.myPushId);

            if(MyApp.myPushId != null)
                new AsyncSend().execute("php/sql_push_sendid", "pid="+MyApp.myPushId+"&idiom=paid");
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Uses one loader thread below normal priority and caps the disk cache at 300 files. LIFO
        // ordering serves the most recently requested images first, which are the rows just
        // scrolled into view.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCacheFileCount(300)
                .threadPoolSize(1)
                .build();

        ImageLoader.getInstance().init(config);

        MyApp.imageLoader = ImageLoader.getInstance();

        // RGB_565 uses two bytes per pixel instead of four, and IN_SAMPLE_INT decodes at a
        // power-of-two reduced size to keep memory use down.
        MyApp.imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true) // cache in ram
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();

        // Every folder below is created under this root: the app's private files folder, or
        // external storage when setExternalStorage is 2.
        File rootPath = getFilesDir();
        if(MyApp.setExternalStorage == 2)
            rootPath = Environment.getExternalStorageDirectory();

        // mkdirs also creates missing parents, so each folder gets created even when the folders
        // before it already exist or fail. Each path is kept in MyApp for other screens.
        File myDir = new File(rootPath, "gartavel/");
        if (!myDir.exists()) myDir.mkdirs();
        MyApp.pathRoot = myDir.toString();

        myDir = new File(rootPath, "gartavel/files/");
        if (!myDir.exists()) myDir.mkdirs();
        MyApp.pathFiles = myDir.toString();

        myDir = new File(rootPath, "gartavel/titles/");
        if (!myDir.exists()) myDir.mkdirs();
        MyApp.pathTitles = myDir.toString();

        myDir = new File(rootPath, "gartavel/sets/");
        if (!myDir.exists()) myDir.mkdirs();
        MyApp.pathSets = myDir.toString();

        myDir = new File(rootPath, "gartavel/favorites/");
        if (!myDir.exists()) myDir.mkdirs();
        MyApp.pathFavorites = myDir.toString();

        myDir = new File(rootPath, "gartavel/favorites/tales/");
        if (!myDir.exists()) myDir.mkdirs();
        MyApp.pathFavoritesTales = myDir.toString();

        myDir = new File(rootPath, "gartavel/favorites/music/");
        if (!myDir.exists()) myDir.mkdirs();
        MyApp.pathFavoritesMusic = myDir.toString();

        myDir = new File(rootPath, "gartavel/favorites/diafilm/");
        if (!myDir.exists()) myDir.mkdirs();
        MyApp.pathFavoritesSlide = myDir.toString();

        myDir = new File(rootPath, "gartavel/favorites/text/");
        if (!myDir.exists()) myDir.mkdirs();
        MyApp.pathFavText = myDir.toString();

        myDir = new File(rootPath, "gartavel/favorites/mult/");
        if (!myDir.exists()) myDir.mkdirs();
        MyApp.pathFavMult = myDir.toString();

        myDir = new File(rootPath, "gartavel/favorites/film/");
        if (!myDir.exists()) myDir.mkdirs();
        MyApp.pathFavFilm = myDir.toString();

        myDir = new File(rootPath, "gartavel/playlist/");
        if (!myDir.exists()) myDir.mkdirs();
        MyApp.pathPlaylist = myDir.toString();

        myDir = new File(rootPath, "gartavel/last/");
        if (!myDir.exists()) myDir.mkdirs();
        MyApp.pathLastPos = myDir.toString();

        Log.e("folder", MyApp.pathRoot);

        // The fonts are loaded here because applyFontToMenuItem and the list rows read faceReg and
        // faceItalic. They must be set before the drawer menu is styled below.
        MyApp.faceBold = Typefaces.get(getBaseContext(), "fonts/inglobal-bold.ttf");
        MyApp.faceReg = Typefaces.get(getBaseContext(), "fonts/inglobal.ttf");
        MyApp.faceItalic = Typefaces.get(getBaseContext(), "fonts/menuet.ttf");

        // Toasty toasts across the app then use the regular font, a text size of 16 and black as
        // the info color.
        Toasty.Config.getInstance().setToastTypeface(MyApp.faceReg).setTextSize(16).setInfoColor(MyApp.resources.getColor(android.R.color.black)).apply();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // Fixed counts shown beside the first six top-level drawer items, matched by the index i
        // of the top-level menu.
        String [] menuCounts = {"1534", "1069", "261", "221", "27", "6890"};

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Styles every submenu item and every top-level item with the regular font. If any
        // exception occurs, it is logged and styling stops for all later items.
        try {
            Menu m = navigationView.getMenu();
            for (int i=0;i<m.size();i++) {
                MenuItem mi = m.getItem(i);

                SubMenu subMenu = mi.getSubMenu();
                if (subMenu!=null && subMenu.size() >0 ) {
                    for (int j=0; j <subMenu.size();j++) {
                        MenuItem subMenuItem = subMenu.getItem(j);
                        applyFontToMenuItem(subMenuItem);
                    }
                }

                applyFontToMenuItem(mi);
                TextView lb = (TextView) mi.getActionView();
                // Only top-level items that have an action view and sit in the first six positions
                // get a count; the i < 6 test keeps the index inside menuCounts.
                if(lb != null && i < 6) {
                    lb.setText(menuCounts[i]);
                    lb.setTypeface(MyApp.faceReg);
                }
            }
        } catch(Exception e) {
            Log.e("menu=", "ex");
            e.printStackTrace();
        }

        // The timestamps around loadData log how long the cached read and the first table fill
        // took.
        MyApp.lastTimeStamp = System.currentTimeMillis();

        loadData();

        Log.w("time2",Long.toString(System.currentTimeMillis() - MyApp.lastTimeStamp));
        MyApp.lastTimeStamp = System.currentTimeMillis();

        AppRater.app_launched(MainActivity.this);

        // A pending request to open the subscription screen is served once and then cleared so it
        // does not reopen; onResume checks the same flag.
        if(MyApp.gotoScreen != null && MyApp.gotoScreen.equals("Subscribe")) {
            startActivity(new Intent(MainActivity.this, SubscribeActivity.class));
            MyApp.gotoScreen = null;
        }
    }

    /**
     * Adds the permission to the list when it is not granted. Returns false only when the
     * permission is missing and the system says no rationale should be shown; when it is granted,
     * or missing with a rationale expected, it returns true.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                return false;
        }
        return true;
    }

    /**
     * Asks for external write access when it is missing. If addPermission returned false, an
     * OK/Cancel dialog explains the need first and OK sends the request; otherwise the request is
     * sent at once. If the permission is already granted, nothing happens.
     */
    private void requestStorageWritingPermission() {
        final List permissionsList = new ArrayList<>();
        List permissionsNeeded = new ArrayList<>();

        if (!addPermission(permissionsList, WRITE_EXTERNAL_STORAGE)) {
            // The readable name of the permission, which is joined into the dialog message.
            permissionsNeeded.add("Сохранение файлов");
        }
        if (permissionsList.size() > 0) {
            if (permissionsNeeded.size() > 0) {
                // Need Rationale
                String message = getString(R.string.warning_permissions_needed) + " " + permissionsNeeded.get(0);
                for (int i = 1; i < permissionsNeeded.size(); i++)
                    message = message + ", " + permissionsNeeded.get(i);
                // Cancel, or dismissing the dialog, shows a denial toast and closes the activity.
                showMessageOKCancel(message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(MainActivity.this, (String[]) permissionsList.toArray(new String[permissionsList.size()]),
                                                REQUEST_PERMISSION_CODE);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Toast.makeText(mContext, getString(R.string.warning_permission_denied), Toast.LENGTH_LONG).show();
                                        finish();
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Toast.makeText(mContext, getString(R.string.warning_permission_denied), Toast.LENGTH_LONG).show();
                                finish();
                            }
                        }

                )   ;
                return;
            }
            ActivityCompat.requestPermissions(MainActivity.this, (String[]) permissionsList.toArray(new String[permissionsList.size()]),
                    REQUEST_PERMISSION_CODE);
            return ;

        }
    }

    /**
     * Both buttons get the same click listener, which tells them apart by its which argument; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener positiveListener,
                                     DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(MainActivity.this).setMessage(message)
                .setPositiveButton(mContext.getString(R.string.str_ok), positiveListener)
                .setNegativeButton(mContext.getString(R.string.str_cancel), positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Only results for REQUEST_PERMISSION_CODE are handled here; all others go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        boolean cancel = true;
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE:
                // Both storage permissions start as granted, so a permission missing from the
                // result arrays doesn't count as refused; only a real denial in the results sets
                // cancel. For example, a result with just write denied leaves read granted but
                // still closes the activity.
                Map<String, Integer> perms = new HashMap<>();
                // Initialize the map with both permissions
                perms.put(READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                // Fill with actual results from user
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Check for both storage permissions
                if (perms.get(READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        &&  perms.get(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    cancel = false;
                    Log.i(TAG, "WRITE_EXTERNAL_STORAGE granted");
                }

                // Without both permissions, a toast is shown and the activity finishes.
                if(cancel == true) {
                    Toast.makeText(mContext, getString(R.string.warning_permission_denied), Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Shows the current category from its cache file category_<id>.nfo at once, then asks the
     * server for fresh rows, and onResponse continues the request chain. firstTime is set so that
     * the first reply refills the table.
     */
    private void loadData() {
        firstTime = true;
        setList = null;
        String st = SerializeObject.ReadSettings(this, MyApp.pathRoot, "category_"+ MyApp.currentTypeId +".nfo");
        // A missing or empty cache leaves setList null, so fillTable shows an empty list until the
        // server replies.
        if(st != null && !st.equalsIgnoreCase("")) {
            Object obj = SerializeObject.stringToObject(st);
            if (obj instanceof ArrayList<?>) {
                setList = (ArrayList<HashMap<String, String>>) obj;
                Log.v("fillTable=", "donelocal");
            }
        }

        fillTable();
        Log.w("time", "loadData");

        dataProvider = new DataProvider(this, this);
        // When cached rows are already on screen, no progress dialog is shown during the request.
        if(setList != null && setList.size() > 0) dataProvider.showProgressDialog = false;
        dataProvider.sendRequest("php/sql_sets_get", new String[][]{{"type_id", Integer.toString(MyApp.currentTypeId)}});
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.w("status", "onCreateOptionsMenu");
        return true;
    }

    @Override
    protected void onDestroy() {
        // Disposing stops the playback stream from calling into the button after the activity is
        // destroyed; the field is cleared so that a second call does nothing.
        if (playbackSubscription != null) {
            playbackSubscription.dispose();
            playbackSubscription = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each content entry sets the title, stores the category id (7 tales, 4 music, 8 diafilm, 2
     * mult, 3 film, 9 texts) and calls loadData; the other entries open screens or links. Whatever
     * the item, the drawer closes and true is returned so the item shows as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_tales) {
            getSupportActionBar().setTitle(R.string.all_tales);
            MyApp.currentTypeId = 7;
            loadData();
        } else if (id == R.id.nav_music) {
            getSupportActionBar().setTitle(R.string.all_music);
            MyApp.currentTypeId = 4;
            loadData();
        } else if (id == R.id.nav_diafilm) {
            getSupportActionBar().setTitle(R.string.all_diafilm);
            MyApp.currentTypeId = 8;
            loadData();
        } else if (id == R.id.nav_mult) {
            getSupportActionBar().setTitle(R.string.all_mult);
            MyApp.currentTypeId = 2;
            loadData();
        } else if (id == R.id.nav_film) {
            getSupportActionBar().setTitle(R.string.all_film);
            MyApp.currentTypeId = 3;
            loadData();
        } else if (id == R.id.nav_text) {
            getSupportActionBar().setTitle(R.string.all_texts);
            MyApp.currentTypeId = 9;
            loadData();
        } else if (id == R.id.nav_favorites) {
            startActivity(new Intent(MainActivity.this, FavoritesActivity.class));
        } else if (id == R.id.nav_playlist) {
            startActivity(new Intent(MainActivity.this, PlaylistActivity.class));
        } else if (id == R.id.nav_search) {
            startActivity(new Intent(MainActivity.this, SearchActivity.class));
        } else if (id == R.id.nav_review) {
            MyApp.gotoReview(this);
        } else if (id == R.id.nav_support) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.app-support.example/index.php?p=link&sp=2&ssp=ru"));
            startActivity(browserIntent);
        } else if (id == R.id.nav_full) {
            // Only the "android" status counts as the full version here; any dated subscription
            // still opens the subscription screen.
            if(MyApp.isPremium(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())).equals("android")) {
                Toasty.success(getApplicationContext(), "У вас уже полная версия", Toast.LENGTH_SHORT, true).show();
            } else {
                startActivity(new Intent(MainActivity.this, SubscribeActivity.class));
            }
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Sends a HEAD request to check whether the spoken title s<id>.mp3 exists on the data host. If
     * the reply is 200, it starts DownloadFile for that file once the check is done.
     */
    class CheckGroupTitleSoundTask extends AsyncTask<String, String, String> {
        private final String TAG = "CheckGroupTitleSound";
        private String scriptURL = "https://data.app-host.example/files/name/";
        private String path = "";
        private String strId;
        boolean isOK = false;

        @Override
        protected String doInBackground(String... arg0) {
            strId = arg0[0];
            path = scriptURL+"s"+strId+".mp3";
            Log.d(TAG, "doInBackground; check Audio File on path: "+path);

            try {
                // This turns off redirects for all HttpURLConnection instances in the process, so
                // a 3xx reply counts as missing instead of being followed.
                HttpURLConnection.setFollowRedirects(false);
                HttpURLConnection con =  (HttpURLConnection) new URL(path).openConnection();
                con.setRequestMethod("HEAD");

                int responseCode = con.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) { //200 HTTP OK
                    isOK = true;
                } else {
                    isOK = false;
                }
                con.disconnect();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPostExecute(String unused) {
            Log.d(TAG, "onPostExecute, isOK = " + isOK);
            // path and strId were set in doInBackground and are handed on as DownloadFile's URL
            // and item id.
            if (isOK) {
                new DownloadFile().execute(path, strId);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Downloads a title sound into pathTitles as s<id>.mp3 and plays it once the download has
     * finished; its arguments are the URL and the item id.
     */
    final class DownloadFile extends AsyncTask<String, Integer, Integer> {

        private final String TAG = "DownloadFile";
        String itemid = "";
        /**
         * The last percentage delivered to onProgressUpdate; onPostExecute decides from it whether
         * to play the file or delete it.
         */
        int curProgress;

        @Override
        protected Integer doInBackground(String... arg0) {
            itemid = arg0[1];
            try {
                HttpURLConnection.setFollowRedirects(false);
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(arg0[0]).openConnection();

                urlConnection.connect();

                // May be -1 when the server sends no length, in which case no percentages are
                // published during the loop.
                int fileLength = urlConnection.getContentLength();

                // download the file
                InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                String strOutput = MyApp.pathTitles + "/s" + itemid + ".mp3";
                Log.i(TAG, "strOutput="+strOutput);
                OutputStream outputStream = new FileOutputStream(strOutput);

                byte buffer[] = new byte[1024];
                int dataSize;
                long loadedSize = 0;
                while ((dataSize = inputStream.read(buffer)) != -1) {
                    loadedSize += dataSize;
                    try {
                        // The percentage is computed in long arithmetic so large files don't
                        // overflow an int; for example, 512 of 2048 bytes gives 512*100/2048 = 25.
                        if (fileLength > 0) publishProgress((int) (loadedSize * 100 / fileLength));
                    } catch (Exception e) {
                        Log.e(TAG, "Exception: " + e.getMessage());
                        return 0;
                    }
                    outputStream.write(buffer, 0, dataSize);
                }

                // Close streams
                outputStream.flush();
                outputStream.close();
                inputStream.close();

                urlConnection.disconnect();
                // The last percentage is 100 only when every byte came (with no length: any).
                publishProgress((fileLength > 0 ? loadedSize == fileLength : loadedSize > 0) ? 100 : 0);
            } catch (Exception e) {
                // On any failure, 0 is published, so the playback check in onPostExecute fails and
                // the file is removed.
                Log.e(TAG, "Exception: " + e.getMessage());
                publishProgress(0);
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer unused) {
            super.onPostExecute(unused);
            // The threshold of 99 depends on the final publish, which is 100 only for a complete
            // download and 0 for a short or failed one.
            if (curProgress >= 99) {
                try {
                    MediaPlayer mp = new MediaPlayer();
                    // The player releases itself when playback ends, since no reference to it is
                    // kept.
                    mp.setOnCompletionListener(MediaPlayer::release);
                    mp.setDataSource(MyApp.pathTitles + "/s" + itemid + ".mp3");
                    mp.prepare();
                    mp.start();
                } catch(Exception e) {
                    Log.e(TAG,e.getMessage());
                }
            } else {
                // A failed or cut download leaves no partial file that later taps would play.
                new File(MyApp.pathTitles + "/s" + itemid + ".mp3").delete();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Runs on the main thread, like onPostExecute, which reads the value stored here to
            // choose between playing and deleting.
            curProgress = progress[0];
            Log.e(TAG, "progress="+String.valueOf(curProgress));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Row adapter for the set list. Its backing array only sets the row count, holding
     * setList.size() null strings, while getView reads each row's data from setList by position.
     * The values argument is not used.
     */
    public class MyArrayAdapter extends ArrayAdapter<String> {
        private final Context context;
        /**
         * One tap counter shared by all rows of this adapter, so a second tap within the wait
         * counts even if it lands on another row.
         */
        int tapCount=0;

        public MyArrayAdapter(Context _context, String[] values) {
            // A layout id of -1 is passed because getView inflates its own row layout.
            super(_context, -1, new String[setList!=null ? setList.size() : 0]);
            this.context = _context;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A new row is inflated on every call; the recycled view argument is not reused.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View rowView = inflater.inflate(R.layout.sets_table_row, parent, false);
            final ImageView imageView = (ImageView) rowView.findViewById(R.id.ivImage);
            final TextView lbName = (TextView) rowView.findViewById(R.id.lbName);
            final TextView lbDesc = (TextView) rowView.findViewById(R.id.lbDesc);
            final TextView lbDuration = (TextView) rowView.findViewById(R.id.lbDuration);

            final String final_id = setList.get(position).get("id");
            final String final_name = setList.get(position).get("name");

            lbName.setTypeface(MyApp.faceReg);
            lbDesc.setTypeface(MyApp.faceItalic);
            lbDuration.setTypeface(MyApp.faceReg);

            lbName.setText(setList.get(position).get("name"));
            lbDesc.setText(" " + setList.get(position).get("desc"));
            lbDuration.setText(setList.get(position).get("duration"));

            // With image loading on, the category placeholder is shown first and the loader then
            // fills in s<id>.jpg from the data host. With it off, the rows show no image from
            // here.
            if(MyApp.setLoadImages) {
                if (MyApp.currentTypeId == 7) {
                    imageView.setImageResource(R.drawable.audio);
                } else if (MyApp.currentTypeId == 4) {
                    imageView.setImageResource(R.drawable.music);
                } else if (MyApp.currentTypeId == 8) {
                    imageView.setImageResource(R.drawable.diafilm);
                } else if (MyApp.currentTypeId == 2) {
                    imageView.setImageResource(R.drawable.mult);
                } else if (MyApp.currentTypeId == 3) {
                    imageView.setImageResource(R.drawable.film);
                } else if (MyApp.currentTypeId == 9) {
                    imageView.setImageResource(R.drawable.texts);
                }

                try {
                    MyApp.imageLoader.displayImage("http://" + MyApp.dataUrl + "/files/img/s" + final_id + ".jpg", imageView, MyApp.imageOptions);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
                            @Override
                            public void getOutline(View view, Outline outline) {
                                // The outline extends 20 px past the right edge with a radius of
                                // 20, so after clipping only the left corners look rounded.
                                outline.setRoundRect(0, 0, view.getWidth()+20, view.getHeight(), 20f);
                            }
                        };
                        imageView.setClipToOutline(true);
                        imageView.setOutlineProvider(viewOutlineProvider);
                    }
                } catch (OutOfMemoryError ex) {
                    ex.printStackTrace();
                }
            }

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                   // The first tap starts a 250 ms wait, and taps during it only raise tapCount.
                   // When the wait ends, exactly one tap opens the set's item list, while two or
                   // more play its title sound; the counter is then reset for the next tap.
                   if(tapCount == 0) {
                       tapCount++;
                       new Handler().postDelayed(new Runnable() { // wait briefly to tell a single tap from a double tap
                                               @Override
                                               public void run() {
                                                   if(tapCount == 1) {
                                                       Log.d("hereGoes", "actionOne");
                                                       // Besides the intent extra, the set id and name are
                                                       // also put in static fields of ItemListActivity.
                                                       ItemListActivity.setId = final_id;
                                                       ItemListActivity.setName = final_name;
                                                       Intent intent = new Intent(MainActivity.this, ItemListActivity.class);
                                                       intent.putExtra("groupId", final_id);
                                                       startActivity(intent);
                                                   } else { // play group title sound
                                                       Log.d("hereGoes", "actionTwo, final_id = " + final_id);

                                                       // The title sound is played from pathTitles when the
                                                       // file is present; otherwise
                                                       // CheckGroupTitleSoundTask checks the server, then
                                                       // downloads and plays it.
                                                       if (!new File(MyApp.pathTitles + "/s" + final_id + ".mp3").exists()) {
                                                           Log.d(TAG, "s" + final_id + ".mp3 doesn't exists local, so download it");

                                                           new CheckGroupTitleSoundTask().execute(final_id);
                                                       } else try {
                                                           Log.d(TAG, "s" + final_id + ".mp3 exists local, so play it from local");

                                                           MediaPlayer mp = new MediaPlayer();
                                                           mp.setOnCompletionListener(MediaPlayer::release);
                                                           mp.setDataSource(MyApp.pathTitles + "/s" + final_id + ".mp3");
                                                           mp.prepare();
                                                           mp.start();
                                                       } catch (Exception e) {
                                                           Log.e(TAG, e.getMessage());
                                                       }
                                                   }

                                                   tapCount = 0;
                                               }
                                           }, 250);

                   } else {
                       tapCount++;
                   }
                }
            });

            return rowView;
        }
    }

    /**
     * Set by loadData and cleared by the first set-list reply, so only that reply reloads the
     * cache and rebuilds the table.
     */
    public boolean firstTime;

    /**
     * Builds a new adapter each time, which takes the current size of setList. It must be called
     * again whenever setList is replaced, or the row count will not match the list.
     */
    private void fillTable() {
        ListView lv = (ListView) findViewById(R.id.listView);
        lv.setDivider(null);
        lv.setDividerHeight(0);
        // The values argument is null because MyArrayAdapter ignores it.
        final MyArrayAdapter adapter = new MyArrayAdapter(this, null);
        lv.setAdapter(adapter);
    }

    /**
     * Handles replies by tag in a fixed chain: the set-list reply sends the hint request, and the
     * hint reply sends the ad flag request. A null set-list reply ends the chain there.
     */
    @Override
    public void onResponse(Object response, String tag) throws Exception {
        if (tag.equals("php/sql_sets_get")) {
            if(response != null) {
                jsonList = (JSONArray) response;
                String id, name, desc;
                setList = new ArrayList<>();

                // optString gives an empty string for missing keys, so every row map has all four
                // keys; the server's count goes under the duration key that the rows display.
                for (int i = 0; i < jsonList.length(); i++) {
                    JSONObject jsonObj = jsonList.optJSONObject(i);
                    id = jsonObj.optString("id");
                    name = jsonObj.optString("name");
                    desc = jsonObj.optString("desc");
                    String countStr = jsonObj.optString("count");

                    HashMap<String, String> setMap = new HashMap<>();
                    setMap.put("id", id);
                    setMap.put("name", name);
                    setMap.put("desc", desc);
                    setMap.put("duration", countStr);
                    setList.add(setMap);
                }

                jsonList = null;
                //Save all sets to file
                String st = SerializeObject.objectToString(setList);
                // Overwrites the category cache that loadData reads the next time it runs.
                if(st != null && !st.equalsIgnoreCase("")) SerializeObject.WriteSettings(this, st, MyApp.pathRoot, "category_"+ MyApp.currentTypeId +".nfo");

                // On the first reply after loadData, the just-written cache is read back into
                // setList and the table is rebuilt so the adapter picks up the new size; later
                // replies skip this step.
                if(firstTime) {
                    st = SerializeObject.ReadSettings(this, MyApp.pathRoot, "category_" + MyApp.currentTypeId + ".nfo");
                    if (st != null && !st.equalsIgnoreCase("")) {
                        Object obj = SerializeObject.stringToObject(st);
                        if (obj instanceof ArrayList<?>) {
                            setList = (ArrayList<HashMap<String, String>>) obj;
                            fillTable();
                            Log.v("fillTable=", "donelocal2");
                        }
                    }

                    fillTable();
                    firstTime = false;
                }

                // The hint list for the same category is requested next.
                dataProvider.sendRequest("php/sql_hint_getlist",new String[][]{{"type_id", Integer.toString(MyApp.currentTypeId)}});
            }
        }
        else if (tag.equals("php/sql_hint_getlist")) {
            jsonList=(JSONArray)response;
            String id, header, text;
            ArrayList<HashMap<String, String>> hintList = new ArrayList<HashMap<String, String>>();

            for (int  i=0; i<jsonList.length(); i++) {
                JSONObject jsonObj = jsonList.optJSONObject(i) ;
                id = jsonObj.optString("id");
                header = jsonObj.optString("header");
                text = jsonObj.optString("text");

                HashMap<String, String> setMap = new HashMap<String, String>() ;
                setMap.put("id", id) ;
                setMap.put("header", header) ;
                setMap.put("text", text) ;
                hintList.add(setMap) ;
            }
            jsonList = null;

            //Save hint to file
            String st = SerializeObject.objectToString(hintList);
            // Hints are only saved here, to hint_<id>.nfo; this activity doesn't display them.
            if(st != null && !st.equalsIgnoreCase("")) SerializeObject.WriteSettings(this, st, MyApp.pathRoot, "hint_"+ MyApp.currentTypeId +".nfo");

            dataProvider.sendRequest("php/get_param", new String[][]{{"p0", "ad_allow"}});
        }
        else if (tag.equals("php/get_param") && response != null) {
            JSONArray arr = (JSONArray) response;
            Log.e("ad=", arr.toString());

            // adAllow is true only when the first value of the reply is the string "1"; an empty
            // array gives false.
            if(arr.length() > 0 && arr.getString(0).equals("1"))
                MyApp.adAllow = true;
            else
                MyApp.adAllow = false;

            Log.e("ad=adAllow=", MyApp.adAllow ? "1" : "0");
        }
    }

    /**
     * Request failures are only logged, and the list keeps whatever the cache put on screen.
     */
    @Override
    public void onException(Exception e) {
        e.printStackTrace();
        Log.e("exception", e.getMessage(), e);
    }

    /**
     * Wraps the whole title in a span with the regular font. The item titled "Полная версия"
     * ("Full version") also gets its icon and title tinted.
     */
    private void applyFontToMenuItem(MenuItem mi) {
        SpannableString mNewTitle = new SpannableString(mi.getTitle());
        Log.d("font=", MyApp.faceReg.toString());
        mNewTitle.setSpan(new CustomTypefaceSpan("", MyApp.faceReg), 0 , mNewTitle.length(),  Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        if(mi.getTitle().equals("Полная версия")) {
            mi.getIcon().setColorFilter(Color.parseColor("#ff3261"), PorterDuff.Mode.SRC_ATOP);
            mNewTitle.setSpan(new ForegroundColorSpan(Color.parseColor("#ff3261")), 0, mNewTitle.length(), 0);
        }

        mi.setTitle(mNewTitle);
    }

    /**
     * Replaces the button's click listener set in onCreate: the player is paused only when a
     * playlist exists and it is playing, and the button is hidden either way. Also serves a
     * pending subscription screen request, as onCreate does.
     */
    @Override
    protected void onResume() {
        super.onResume();

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MyApp.getPlaylist() != null) {
                    if (playerDispatcher.isPlaying()) {
                        playerDispatcher.pause();
                    }
                }
                fab.hide();
            }
        });

        if(MyApp.gotoScreen != null && MyApp.gotoScreen.equals("Subscribe")) {
            startActivity(new Intent(MainActivity.this, SubscribeActivity.class));
            MyApp.gotoScreen = null;
        }
    }

    /**
     * Checks for storage write permission on every start, so returning to the app after a denial
     * asks again.
     */
    @Override
    public void onStart() {
        super.onStart();

        Log.i(TAG, "onResume");
        requestStorageWritingPermission();
    }
}
