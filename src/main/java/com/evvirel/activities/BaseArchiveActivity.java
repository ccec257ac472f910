/*
 * Runs the base archive screen for a magazine reader. It loads publications and their issues
 * through the PublicationAPI singleton, picks a current year (or the "fav" marker for favorites)
 * and passes the matching issue list to showIssues, which subclasses extend to draw it. Startup
 * runs in order: onCreate builds the listeners, the download receiver and the billing helper; a
 * subclass then calls init or openAsMultiplePublications; prepareArchive registers the receiver
 * and creates the in-app billing helper; onLoadIssues redraws once issues arrive. Shared state
 * lives in currentYear, lastOpenedIssue, the static Dependence.PUB_ID and the "PublishlikePrefs"
 * preferences, which the lifecycle callbacks save and restore.
 */
package com.evvirel.activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.solteto.vinograd.R;
import com.evvirel.archive.DownloadButtonFunctions;
import com.evvirel.archive.PublicationChangeListener;
import com.evvirel.archive.download.services.IOnTaskCompleteListener;
import com.evvirel.archive.download.widgets.ArchiveReceiver;
import com.evvirel.archive.menu.AboutUsDialog;
import com.evvirel.archive.menu.HelpDialog;
import com.evvirel.archive.menu.YearsChangeListener;
import com.evvirel.archive.pager.DownloadCovers;
import com.evvirel.archive.pager.DownloadPreviewTask;
import com.evvirel.archive.pager.FragmentMapChangeListener;
import com.evvirel.billing.PurchaseHelper;
import com.evvirel.billing.subscriptions.AccountPickDialog;
import com.evvirel.billing.subscriptions.OnSubscriptionTaskCompleteListener;
import com.evvirel.pdfreader.AsyncTask;
import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.utils.ContentManager;
import com.evvirel.utils.Dependence;
import com.evvirel.utils.DeviceUtils;
import com.evvirel.utils.ExplicitFromImplicitIntent;
import com.evvirel.utils.GoogleAnaliticsSender;
import com.evvirel.utils.JsonUtils;
import com.evvirel.utils.MyAlert;
import com.sbstrm.appirater.Appirater;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.conn.params.ConnManagerParams;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseArchiveActivity extends FragmentActivity {
	
	
	/**
	 * Log tag prefix; several calls append "Activity" or "_test" to it.
	 */
	protected String TAG = "MyLog";
		
	protected SharedPreferences sharedPreferences;
	
	/**
	 * Either a year string or "fav" for favorites mode. It is set by restoreCurrentYear,
	 * loadPublicationByYear and showFavorites, saved in onSaveInstanceState, and setYearTitle
	 * skips "0". Several methods call equals on it directly, so it must be set before they run.
	 */
	protected String currentYear;
	/**
	 * Hash of the issue last passed to openPdf. It is persisted in onPause and onDestroy, reloaded
	 * in onCreate, and cleared when that issue is deleted.
	 */
	protected String lastOpenedIssue;
	
	/**
	 * Registered in registerNotificationReceiver and unregistered in onDestroy. Its fragment map
	 * is kept current by mapChangeListener.
	 */
	protected ArchiveReceiver notificationRecevier;
	protected PurchaseHelper purchaseHelper;
	
	/**
	 * Never assigned in this class. Every use checks it for null, so cover downloads are skipped
	 * until it is set.
	 */
	protected DownloadCovers downloadCovers;
	/**
	 * Both refresh animations dereference the pager, so it must be set before refresh runs.
	 */
	public ViewPager pager;
	public YearsChangeListener yearsChangeListener;
	public PublicationChangeListener publicationChangeListener;
	public FragmentMapChangeListener mapChangeListener;
	public OnSubscriptionTaskCompleteListener showSubscriptionsListener;
    public OnSubscriptionTaskCompleteListener subscriptionPeriodsListener;
	/**
	 * Stays null until mapChangeListener delivers a map. It is passed to the pause and download
	 * helpers.
	 */
	public Map<String, Fragment> mPageReferenceMap;
	public DrawerLayout drawerLayout;
	protected LinearLayout drawerList;

	/**
	 * Created in buildUI. onOptionsItemSelected, onPostCreate and onConfigurationChanged
	 * dereference it, so buildUI must run before any of them.
	 */
	private ActionBarDrawerToggle drawerToggle;
    /**
     * Taken from the inflated menu so refresh can disable it while its task runs and enable it
     * again afterwards.
     */
    protected MenuItem refreshItem;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Dependence.getGoogleId();
		// Mode 0 is Context.MODE_PRIVATE. The same file holds lastOpenedIssue, publication,
		// favorite and subscription.
		sharedPreferences = getSharedPreferences("PublishlikePrefs", Context.MODE_PRIVATE);
		purchaseHelper = new PurchaseHelper(this);
		Log.d(TAG + "Activity", "onCreate: state = " + (savedInstanceState == null ? "null" : "not null"));
		
		// May be null on first launch; readLeastOpenedIssue and onPause both handle that case.
		lastOpenedIssue = sharedPreferences.getString("lastOpenedIssue", null);
		
		// Each publication has its own set of years, so a publication change asks the year menu,
		// if one is attached, to rebuild.
		publicationChangeListener = new PublicationChangeListener() {
			
			@Override
			public void onPublicationChanged(String id) {
				if (yearsChangeListener != null) {
					yearsChangeListener.onYearsSetChanged();
				}
			}
		};
		
		// Keeps the activity's map and the receiver's map pointing at the same fragment map, so
		// download progress updates reach the visible pages.
		mapChangeListener = new FragmentMapChangeListener() {
			
			@Override
			public void mapChange(Map<String, Fragment> map) {
				mPageReferenceMap = map;
				if (notificationRecevier != null) {
					notificationRecevier.setMapFragment(map);
				}
			}
		};
		
		// mPageReferenceMap is still null here. The receiver gets the real map later through
		// mapChangeListener.
		notificationRecevier = new ArchiveReceiver(mPageReferenceMap);

		
        Appirater.appLaunched(this, null);
	}
	
	/**
	 * Restores the last chosen publication from preferences into the static PUB_ID. If that
	 * publication is known it opens directly; otherwise the magazine list opens. The issue-load
	 * listener fires once per loaded publication id. When every publication has loaded, it
	 * registers the receiver and creates the billing helper. Only a callback whose id equals
	 * PUB_ID restores the year and redraws. For example, with PUB_ID "a" and callbacks for "b"
	 * then "a", only the "a" callback calls onLoadIssues.
	 */
	protected void openAsMultiplePublications(final Bundle savedInstanceState) {
		PublicationAPI.getInstance().getPublicationList();
		Dependence.PUB_ID = sharedPreferences.getString("publication", null);	
		
		IOnTaskCompleteListener onIssuesLoadListener = new IOnTaskCompleteListener() {
			
			@Override
			public void onTaskComplete(String id) {
				if (PublicationAPI.getInstance().isAllPublicationsLoaded()) {
					registerNotificationReceiver();
					if (purchaseHelper != null) {
						purchaseHelper.createIabHelper();
					}
				}
				if (Dependence.PUB_ID != null && id != null && id.equals(Dependence.PUB_ID)) {
					currentYear = restoreCurrentYear(savedInstanceState);
					onLoadIssues();
				}
			}
		};
		
		if (Dependence.PUB_ID != null && PublicationAPI.getInstance().getPublicationById(Dependence.PUB_ID) != null) {
			openCurrentPublication(savedInstanceState, onIssuesLoadListener);
		} else {
			openMagazinesList();
		}
		// Runs in both branches, so issues load even while the magazine list is shown.
		PublicationAPI.getInstance().loadAllIssues(onIssuesLoadListener);
	}
	
	/**
	 * Requires a publication registered under Dependence.PUB_ID. If its issues are already cached
	 * they are shown at once; otherwise loading is requested and the display is left to the onLoad
	 * callback.
	 */
	public void openCurrentPublication(Bundle savedInstanceState, IOnTaskCompleteListener onLoad) {
		if (PublicationAPI.getInstance().getPublicationById(Dependence.PUB_ID).getIssuesInfo().size() > 0) {
			prepareArchive(savedInstanceState);
			// currentYear was just set by prepareArchive. With false, an empty favorites list
			// shows an alert instead of falling back to a year.
			if (currentYear.equals("fav")) {
				showFavorites(false);
			} else {
				showIssues(PublicationAPI.getInstance().getIssuesByYear(currentYear));
			}
			// A non-null bundle means the activity is being recreated, so interrupted content and
			// media downloads are resumed only then.
			if (savedInstanceState != null) {
				restartContentDownloads();
				startMediaDownloads();
			}
		} else {
			PublicationAPI.getInstance().loadIssuesByPublication(Dependence.PUB_ID, onLoad);
		}		
	}
	
	/**
	 * Only warns the user. Loading continues whether or not a network is active or connecting.
	 */
	private void checkInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                              activeNetwork.isConnectedOrConnecting();
        if (!isConnected) {
        	new MyAlert(this, getString(R.string.internet_connection_disable), R.string.btn_close);
        }
	}
	
	/**
	 * Creates a default publication when none is registered under PUB_ID, so
	 * openCurrentPublication always finds one.
	 */
	protected void openAsDefaultPublication(final Bundle savedInstanceState) {
		if (PublicationAPI.getInstance().getPublicationById(Dependence.PUB_ID) == null) {
			PublicationAPI.getInstance().createDefaultPublication();
		}
		
		openCurrentPublication(savedInstanceState, new IOnTaskCompleteListener() {

			@Override
			public void onTaskComplete(String id) {
				// A null id from the loader means no issue list was obtained. The user is alerted
				// and nothing is prepared.
				if (id == null) {
					new MyAlert(BaseArchiveActivity.this,
							getString(R.string.issues_list_not_found));
					return;
				}
				prepareArchive(savedInstanceState);
				if (savedInstanceState != null) {
					restartContentDownloads();
					startMediaDownloads();
				}
				// Previews are fetched only when the publication's preview folder does not exist
				// yet.
				if (!new File(Dependence.BASE_DIR + Dependence.PUB_ID + "//preview/").exists()) {
					new DownloadPreviewTask(Dependence.PUB_ID).execute();
				}
				onLoadIssues();
			}
		});
		
	}
	
	
	/**
	 * The saved bundle wins; a fresh start or a missing key falls back to the newest year. For
	 * example, after a rotation in favorites mode this returns "fav", and on a first launch it
	 * returns getMaxYear().
	 */
	public String restoreCurrentYear(Bundle savedInstanceState) {
		String cyear;
		if (savedInstanceState == null) {
			cyear = PublicationAPI.getInstance().getMaxYear();
		} else {
			cyear = savedInstanceState.getString("currentYear");
			if (cyear == null) {
				cyear = PublicationAPI.getInstance().getMaxYear();
			}			
		}
		return cyear;
	}
	
	/**
	 * Single-publication entry point: warns about connectivity, then opens the default
	 * publication.
	 */
	public void init(Bundle savedInstanceState) {
		checkInternetConnection();
		
		openAsDefaultPublication(savedInstanceState);
	}

		
	/**
	 * Order matters. openCurrentPublication reads currentYear right after this returns, so the
	 * year must be restored here before any issues are shown.
	 */
	public void prepareArchive(Bundle savedInstanceState) {
        registerNotificationReceiver();
				
		currentYear = restoreCurrentYear(savedInstanceState);
		
		purchaseHelper.createIabHelper();
	}
	
	
	
	@Override
	protected void onDestroy() {
		Log.d(TAG, "OnDestroy");
		// Downloads are paused before saveToFile so the saved issue state records them as paused.
		pauseUnfinishedIssueDownloadings();
		PublicationAPI.getInstance().saveToFile();
		sharedPreferences.edit().putString("lastOpenedIssue", lastOpenedIssue).apply();
		// Read back by openAsMultiplePublications on the next launch to reopen the same
		// publication.
		sharedPreferences.edit().putString("publication", Dependence.PUB_ID).apply();
		
		
		if (purchaseHelper != null) {
			purchaseHelper.dispose();
		}

        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver was never
            // registered, for example if issues never finished loading. The exception is caught
            // and logged so destruction continues.
            unregisterReceiver(notificationRecevier);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, e.toString());
        }
        super.onDestroy();
	}
	
	/**
	 * Asks the download service, through its action, to handle a request with type 7. The service
	 * decides what that type does.
	 */
	public void stopService() {
		Intent intent = new Intent(Dependence.INTENT_SERVICE);
		intent.putExtra("type", 7);
		startService(ExplicitFromImplicitIntent.createExplicitFromImplicitIntent(this, intent));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When no billing helper exists, the method returns without calling super. Otherwise the
		// billing helper gets the result first, and super runs only for results it does not
		// handle.
		if (purchaseHelper.mHelper == null) return;

		if (!purchaseHelper.mHelper.handleActivityResult(requestCode, resultCode, data)) {
			Log.d(TAG + "Activity", "handleActivityResult");
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG + "Activity", "onActivityResult handled by IABUtil.");
		}
	}
	
	@Override
	protected void onPause() {	
		Log.d("MyLogActivity", "onPause");
		// Stores the last issue and its favorite flag. onRestart copies the "favorite" preference
		// back onto the issue, so any value written under that key while the activity was away
		// takes effect.
		if (lastOpenedIssue != null) {
			sharedPreferences.edit().putString("lastOpenedIssue", lastOpenedIssue).apply();
			if (PublicationAPI.getInstance().getIssueById(lastOpenedIssue) != null) {
				sharedPreferences.edit().putBoolean("favorite", PublicationAPI.getInstance().getIssueById(lastOpenedIssue).favorite).apply();
			}
		}
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		Log.d("MyLogActivity", "onStop");
		// Saves issue state whenever the screen leaves view, not only on destroy.
		PublicationAPI.getInstance().saveToFile();
		super.onStop();
	}
	
	@Override
	protected void onRestart() {
		Log.d("MyLogActivity", "onRestart");
		if (lastOpenedIssue != null) {
			IssueInfo issue = PublicationAPI.getInstance().getIssueById(lastOpenedIssue);
			if (issue != null) {
				issue.favorite = sharedPreferences.getBoolean("favorite", false);
			}
		}
		// Favorites may have changed while the activity was stopped, so favorites mode re-filters
		// and falls back to the newest year if none remain.
		checkAndShowFavorites();
		super.onRestart();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back by restoreCurrentYear when the activity is recreated.
		outState.putString("currentYear", currentYear);
	}	
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);
        refreshItem = menu.findItem(R.id.btnRefresh);
 
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		  // The drawer toggle gets the home button first, so a home tap opens or closes the
		  // drawer. The method always returns true, even for unknown items.
		  if (drawerToggle.onOptionsItemSelected(item)) {
	          return true;
	      }

		switch (item.getItemId()) {
		case R.id.btnRefresh:
			refresh();
			break;
		case R.id.btnShare:
			showShareDialog();
			break;
		}
		return true;
	}
	

	/**
	 * Opens the remembered issue only when both the hash and a matching issue exist; otherwise it
	 * shows an alert.
	 */
	public void readLeastOpenedIssue() {
		IssueInfo issueInfo = PublicationAPI.getInstance().getIssueById(lastOpenedIssue);
		if (lastOpenedIssue != null && issueInfo != null) {
			openPdf(issueInfo);
		} else {
			new MyAlert(this, getString(R.string.unable_to_open));
		}
	}
	
	public ArrayList<IssueInfo> loadPublicationByYear(String year) {
		// currentYear is updated before showIssues so setYearTitle shows the new year.
		currentYear = year;
		ArrayList<IssueInfo> publication = PublicationAPI.getInstance().getIssuesByYear(year);
		showIssues(publication);
		return publication;
	}

	
	/**
	 * With no favorites, startOtherYearIfEmpty chooses the outcome. true switches to the newest
	 * year, as refresh and deletion need when the last favorite is gone. false keeps currentYear
	 * and shows an alert.
	 */
	public void showFavorites(boolean startOtherYearIfEmpty) {
		GoogleAnaliticsSender.sendGoogleAnalitics(this, 
				"Actions in archive mode",
				"Archive",
				"Tap show Favorites",
				"showFavorites");
		ArrayList<IssueInfo> publication = PublicationAPI.getInstance().getFavoriteIssues();
		if (publication.size() > 0) {
			currentYear = "fav";
			closeMenu();
			showIssues(publication);
		} else if (startOtherYearIfEmpty) {
			loadPublicationByYear(PublicationAPI.getInstance().getMaxYear());
		} else {
			new MyAlert(this, getString(R.string.unable_to_load_favorites));
		}
	}
	
	public abstract void openMagazinesList();
	
	public void sendFeedback() {
		
		GoogleAnaliticsSender.sendGoogleAnalitics(this, 
				"Actions in archive mode",
				"Archive",
				"Tap send feedback",
				"send feedback");

		Intent intent = new Intent(android.content.Intent.ACTION_SEND); 
		// Uses the current publication's editor address and falls back to a fixed address when it
		// is null or blank.
		String email = PublicationAPI.getInstance().getPublicationById(Dependence.PUB_ID).editor_email;
		if (email == null || email.trim().isEmpty()) {
			email = "sale@publisher.example";
		}
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email }); 
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject)); 
		// The "@device" placeholder in the feedback text is replaced with the device name.
		intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.feedback_text).replace("@device", DeviceUtils.getDeviceName())); 
		startActivity(Intent.createChooser(intent, getString(R.string.btn_feedback)));
	}
	
	public void showHelpDialog() {
		GoogleAnaliticsSender.sendGoogleAnalitics(this, 
				"Actions in archive mode",
				"Archive",
				"Tap show HelpDialog",
				"show HelpDialog");
        new HelpDialog(this);
    }
	
	public void showAboutUs() {
        // Any existing fragment tagged "dialog" is removed in the same transaction, so only one
        // About dialog is shown at a time.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }

        AboutUsDialog newFragment = AboutUsDialog.newInstance(this);

        newFragment.show(ft, "dialog");
    }
	
	public void showShareDialog() {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.share_title));
		// The "@package@" and "@name@" placeholders in the share text become the app's package
		// name and the fixed magazine name.
		sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text)
							.replace("@package@", getApplicationContext().getPackageName())
							.replace("@name@", "Sample Magazine"));
		Log.d("ShareString",getString(R.string.share_text)
				.replace("@package@", getApplicationContext().getPackageName())
				.replace("@name@", "Sample Magazine"));
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, getString(R.string.share_title)));
	}
	
	
	
	/**
	 * Refused with an alert while any issue is downloading, and returns false. Otherwise it starts
	 * the refresh task and returns true.
	 */
	protected boolean refresh() {
		if (PublicationAPI.getInstance().checkDownloadingIssues()) {
			new MyAlert(this, getString(R.string.unable_to_refresh));
			return false;
		} else {
			// Snapshot of the year set before refreshing. onPostExecute compares it with the new
			// set, so the year menu rebuilds only when years were added or removed.
			final Set<String> oldYearSet = PublicationAPI.getInstance().loadAllYears();
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// Disables the refresh item to block a second refresh. This needs refreshItem
					// and pager to be non-null.
					refreshItem.setEnabled(false);
					showFadeAnimation();
				}

				@Override
				protected Void doInBackground(Void... params) {
                    PublicationAPI.getInstance().refreshIssues();	
					if (downloadCovers != null) {
                        // In favorites mode there is no year to prioritise, so only downloadAll
                        // runs.
                        if (!currentYear.equals("fav")) {
                            downloadCovers.downloadCoversByYear(currentYear);
                        }
						downloadCovers.downloadAll();
					}
					new DownloadPreviewTask(Dependence.PUB_ID).execute();
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					purchaseHelper.updateOwnedItems();
					if (currentYear.equals("fav")) {
						// With true, favorites mode falls back to the newest year if the refresh
						// left no favorites.
						showFavorites(true);
					} else {
						loadPublicationByYear(currentYear);
					}
					
					refreshItem.setEnabled(true);
					
					showAppearAnimation();
					Set<String> newYearSet = PublicationAPI.getInstance().loadAllYears();
					if (!newYearSet.equals(oldYearSet)) {
						if (yearsChangeListener != null) {
							yearsChangeListener.onYearsSetChanged();
						}
					}
					// The connection check runs after the refresh, so the user learns why nothing
					// changed when offline.
					checkInternetConnection();
				}
				
			};
			task.execute();
			
			return true;
		}
	}
	
	/**
	 * Needs a content view containing drawer_layout and LinearLayout1. It wires the drawer toggle
	 * so closing the drawer restores the year title and opening it shows the magazine name.
	 */
	protected void buildUI() {

		drawerList = (LinearLayout) findViewById(R.id.LinearLayout1);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		
		drawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                drawerLayout,                  /* DrawerLayout object */
                null,           /* nav drawer image to replace 'Up' caret */
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
                ) {
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                setYearTitle();
            }

            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                setTitle("Sample Magazine");
            }
        };
        // syncState is posted so it runs after the drawer has been laid out, keeping the toggle
        // icon matched to the drawer's state.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // this synchronizes the gesture drawer and the arrow.
                drawerToggle.syncState();
            }
        });
		
	      // Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(drawerToggle);
        
        // Uses the platform action bar. Devices without one skip the home-button setup.
        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
        	actionBar.setDisplayHomeAsUpEnabled(true);
        	actionBar.setHomeButtonEnabled(true);
        }
	}
	
	/**
	 * The id must belong to a known issue, because the result of getIssueById is used without a
	 * check. Controls are updated before the content is deleted, and the single cover is fetched
	 * again afterwards. Favorites mode then re-filters in case the deleted issue was the last
	 * favorite shown.
	 */
	public void deleteIssue(String id) {
		final IssueInfo i = PublicationAPI.getInstance().getIssueById(id);
		i.onDelete();
		DownloadButtonFunctions.deleteDownloading(this, i);
		if (lastOpenedIssue != null && lastOpenedIssue.equals(id)) {
			lastOpenedIssue = null;
		}
		updateIssueControls(i);
		ContentManager.deleteIssue(i);
		if (downloadCovers != null) {
			downloadCovers.downloadSingleCover(i.hash);
		}
		Toast.makeText(this, R.string.issue_deleted, Toast.LENGTH_LONG).show();
        checkAndShowFavorites();
	}
	
	public abstract void showDeleteDialog(final String hash);
	
	public abstract void updateIssueControls(IssueInfo i);

	
	/**
	 * Chooses an action from the issue's status code. Codes without a case do nothing, but
	 * controls are always refreshed at the end.
	 */
	public void onButtonLoad(IssueInfo item) {
		// dispatch on the issue's status code
		switch (item.getStatusOfIssue()) {
		case 0:
			DownloadButtonFunctions.showBuyDialog(this, item);
			break;
		case 1:
			DownloadButtonFunctions.downloadPdfArchive(this, item, mPageReferenceMap);
			break;
		case 2:
			openPdf(item);
			break;
		case 3:
			DownloadButtonFunctions.pauseDownloading(this, item, mPageReferenceMap);
			// After pausing, the completion report for this issue is sent to the server.
			sendComplete(item.hash);
			break;
		case 4:
			// Continues the process unless the issue is readyWithoutMedia, in which case the open
			// dialog is shown instead.
			if (!item.readyWithoutMedia) {
				DownloadButtonFunctions.continueProcess(this, item);
			} else {
				DownloadButtonFunctions.showOpenDialog(this, item);
			}    					
			break;
		// Codes 6 and 8 act only when the issue is readyWithoutMedia; otherwise nothing happens.
		case 6:
		case 8:
			if (item.readyWithoutMedia) {
				DownloadButtonFunctions.showOpenDialog(this, item);
			}
			break;
		}
		updateIssueControls(item);
	}
	
	public void openPdf(IssueInfo i) {
		// Records the hash before launching PDFActivity, so onPause can persist it and
		// readLeastOpenedIssue can reopen it.
		lastOpenedIssue = i.hash;
		Intent intent = new Intent();
		intent.putExtra("hash", i.hash);
		intent.putExtra("pub_id", i.publication);
		intent.setClass(BaseArchiveActivity.this, PDFActivity.class);
		startActivity(intent);
	}
	
	
	/**
	 * Called from onDestroy so unfinished downloads are left paused rather than half-running.
	 */
	protected void pauseUnfinishedIssueDownloadings() {
		ArrayList<IssueInfo> list = PublicationAPI.getInstance().getUnfinishedIssueDownloads();
		for (IssueInfo i : list) {
			DownloadButtonFunctions.pauseDownloading(this, i, mPageReferenceMap);
		}
	}
	
	/**
	 * Called only when the activity is recreated, from openCurrentPublication and
	 * openAsDefaultPublication.
	 */
	public void restartContentDownloads() {
		ArrayList<IssueInfo> list = PublicationAPI.getInstance().getActiveDownloadIssues();
		for (IssueInfo i : list) {
			DownloadButtonFunctions.continueProcess(this, i);
		}
	}
	
	protected void registerNotificationReceiver() {
		Intent initIntent = new Intent(Dependence.INTENT_SERVICE);
		initIntent.putExtra("type", 2);
		// Android 5.0 and later reject implicit service intents, so the type-2 request is turned
		// into an explicit intent first.
		startService(ExplicitFromImplicitIntent.createExplicitFromImplicitIntent(this, initIntent));
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Dependence.INTENT_BROADCAST_RECEIVER);
		// The receiver registered here is the one onDestroy unregisters.
		registerReceiver(notificationRecevier, filter);
	}

	
	/**
	 * The base version only updates the title. Subclasses extend it to display the list.
	 */
	public void showIssues(ArrayList<IssueInfo> pub) {
		setYearTitle();
	}
	
	public void setYearTitle() {
		// A null or "0" year leaves the title unchanged, and "fav" shows the favorites label
		// instead of a year.
		if (currentYear != null && !currentYear.equals("0")) {
            if (currentYear.equals("fav")) {
                setTitle(getString(R.string.favorites));
            } else {
                setTitle(currentYear);
            }
		}
	}
	
	/**
	 * Only acts in favorites mode. It re-filters with fallback, so an empty favorites list
	 * switches to the newest year.
	 */
	public void checkAndShowFavorites() {
        if (currentYear != null && currentYear.equals("fav")) {
            showFavorites(true);
        }
    }
	
	public void startMediaDownloads() {
		ArrayList<IssueInfo> list = PublicationAPI.getInstance().getPausedMediaDownloads();
		for (IssueInfo i : list) {
			DownloadButtonFunctions.continueMediaDownloading(this, i);				
		}
	}

	/**
	 * Reports an issue's content as done. The URL has its code and uid placeholders replaced with
	 * the hash and the device id. The form body carries the OS version, model, OS type and
	 * devicetype (1 on tablets, 0 otherwise).
	 */
	public void sendComplete(final String hash) {
		String url = "";
		
		final String id = Dependence.DEVICE_ID;
	    
        final Integer devictype = DeviceUtils.isTablet() ? 1 : 0;
		// This URL is only logged; the task builds its own copy.
		url = "https://api.publisher.example/v2/reader.api.php?code=@CODE&type=contentdone&uid=@ID".replace("@CODE", hash).replace("@ID", id);
		Log.d(TAG + "_test", url);		
		
	    final List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
	    postParameters.add(new BasicNameValuePair("osversion", Build.VERSION.RELEASE));
	    postParameters.add(new BasicNameValuePair("device", Build.MODEL));
	    postParameters.add(new BasicNameValuePair("ostype", "Android"));
	    postParameters.add(new BasicNameValuePair("devicetype", devictype.toString()));
	    
	    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
        	protected Void doInBackground(Void ... params) {
				try {
	    			HttpClient client = new DefaultHttpClient();
	    			HttpParams httpParams = client.getParams();
	    			// Connection, socket and connection-manager waits are each capped at 5000 ms,
	    			// so the request cannot wait indefinitely.
	    			HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
	    			HttpConnectionParams.setSoTimeout(httpParams, 5000);
	    			ConnManagerParams.setTimeout(httpParams, 5000);
	    	        String url = "https://api.publisher.example/v2/reader.api.php?code=@CODE&type=contentdone&uid=@ID".replace("@CODE", hash).replace("@ID", id);
	    	        Log.d(TAG + "_test", url + " " + postParameters.toString());
	    	        HttpPost request = new HttpPost(url);
	    	        request.setEntity(new UrlEncodedFormEntity(postParameters));
	    	        HttpResponse response = client.execute(request);
	    	        if (response != null) {
	    	            // Closing the response stream releases the connection; the response body
	    	            // is never read.
	    	            response.getEntity().getContent().close();
	    	        }
	    		} catch (UnsupportedEncodingException e1) {
				    e1.printStackTrace();
				} catch (IOException e) {
				    e.printStackTrace();
				}
	           	return null;
	        }
		};
		task.execute();
	}

	public String getCurrentYear() {
		return currentYear;
	}

	public void closeMenu() {
		drawerLayout.closeDrawers();
	}
	
	/**
	 * Sets the action bar title rather than the window title, and does nothing when there is no
	 * action bar.
	 */
	@Override
	public void setTitle(CharSequence title) {
		ActionBar actionBar = this.getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(title);
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs again after any saved drawer state has been restored.
		drawerToggle.syncState();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggls
		drawerToggle.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Acts when a different publication is chosen, or when the same one is chosen while in
	 * favorites mode. For example, with PUB_ID "x" and currentYear "fav", choosing "x" leaves
	 * favorites and shows x's newest year. Choosing "x" while already viewing a year of "x" does
	 * nothing.
	 */
	public void loadPublication(final String publicationID) {
		if (!(Dependence.PUB_ID != null && Dependence.PUB_ID.equals(publicationID)) || isInFavoriteMode()) {
			Dependence.changePubId(publicationID);
			// When no issues are cached, loading is requested with no callback, so the year shown
			// right after may still be empty.
			if (PublicationAPI.getInstance().getPublication(Dependence.PUB_ID).size() == 0) {
					PublicationAPI.getInstance().loadIssuesByPublication(Dependence.PUB_ID, null);
			}
			currentYear = PublicationAPI.getInstance().getMaxYear();
			loadPublicationByYear(currentYear);
			if (!new File(Dependence.BASE_DIR + publicationID + "/preview/").exists()) {
				new DownloadPreviewTask(Dependence.PUB_ID).execute();
			}
			if (downloadCovers != null) {
				downloadCovers.downloadAll();
			}
		}		
	}
	
	/**
	 * Order: switch publication, close the drawer, then tell the listener so the year menu
	 * rebuilds for the new publication.
	 */
	public void onPublicationSelected(final String publicationID) {
		loadPublication(publicationID);
		closeMenu();
		publicationChangeListener.onPublicationChanged(publicationID);
	}

    public void sendNotification() {

    }

	public PurchaseHelper getPurchaseHelper() {
		return purchaseHelper;
	}

	public boolean isInFavoriteMode() {
		// Throws if currentYear is still null, so call it only after a year has been set.
		return currentYear.equals("fav");
	}

	//region Subscriptions

    public void onLoadIssues() {
        // Always shows the current year's issues. The refresh, cover download and owned-item
        // update below run only when both yearsChangeListener and downloadCovers are set.
        ArrayList<IssueInfo> pub = PublicationAPI.getInstance().getIssuesByYear(currentYear);
        showIssues(pub);
        if (yearsChangeListener != null) {
            yearsChangeListener.onYearsSetChanged();
            if (downloadCovers != null) {
                PublicationAPI.getInstance().refreshIssues();
                if (!currentYear.equals("fav")) {
                    downloadCovers.downloadCoversByYear(currentYear);
                }
                downloadCovers.downloadAll();
                purchaseHelper.updateOwnedItems();
                loadPublicationByYear(currentYear);
            }
        }
    }

    public void saveSubscriptionData(String data, String email) {
        if (sharedPreferences != null) {
            // Data containing PurchaseHelper.ignoreSku is never stored.
            if (data.contains(PurchaseHelper.ignoreSku)) {
                return;
            }
            // The stored set holds the encoded JSON first and then the MD5 of the email, or an
            // empty string when there is no email. commit writes synchronously.
            Set<String> set = new LinkedHashSet<String>();
            set.add(JsonUtils.createEncodedJson(data));
            if (email == null) {
                set.add("");
            } else {
                set.add(DeviceUtils.md5(email));
            }
            sharedPreferences.edit().putStringSet("subscription", set).commit();
        }
    }

    public void eraseSubscriptionData() {
        if (sharedPreferences != null) {
            sharedPreferences.edit().remove("subscription").commit();
        }
    }

    public String getMailBySubscription(String subscription) {
        if (sharedPreferences != null) {
            Set<String> set = sharedPreferences.getStringSet("subscription", null);
            if (set == null) {
                return null;
            } else {
                // The last element of the stored set is passed to DeviceUtils.getDecodedEmail. A
                // missing set or missing preferences gives null.
                String[] array = set.toArray(new String[set.size()]);
                return DeviceUtils.getDecodedEmail(array[array.length - 1]);
            }
        } else {
            return null;
        }
    }

    public boolean isSubscribed() {
        return false;
    }

    public void restorePurchases() {}

    public void subscribe() {
        String sku = "";
        // Any failure along the helper chain, such as a missing billing helper, is caught. It
        // shows a toast and leaves sku empty, so no purchase flow starts.
        try {
            sku = purchaseHelper.mHelper.subscriptionController.availableSubscriptions.toString();
        } catch (Exception e) {
            Log.d("Sub","нет доступных подписок" + "");
            Toast.makeText(BaseArchiveActivity.this, " Нет доступных подписок", Toast.LENGTH_SHORT).show();
        }
        Log.d("Sub", "подписки=" + sku);
        if (sku != null && !"".equals(sku)) {
            Log.d(TAG, "subscription subscription" + sku);
            Log.d(TAG, "subscription Pursache()");
            if (purchaseHelper != null) purchaseHelper.launchSubscribeFlow(sku);
        } else {
            Log.d("Sub", "нет доступных подписок" + sku);
        }

        // The analytics event is sent whether or not a purchase flow was launched, and includes
        // the sku string, which may be empty.
        GoogleAnaliticsSender.sendGoogleAnalitics(this,
                "Actions in archive mode",
                "Subscription and purchases",
                "Requests on purchase of magazines",
                "Subscription requests " + sku);
    }

    /**
     * Removes any existing "accountDialog" fragment first. The flag sets both restore mode and
     * whether the dialog can be cancelled.
     */
    public void showAccountPickerDialog(IOnTaskCompleteListener listener, boolean flag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("accountDialog");
        if (prev != null) {
            ft.remove(prev);
        }

        AccountPickDialog newFragment = AccountPickDialog.newInstance();

        newFragment.setTaskCompleteListener(listener);
        newFragment.setRestore(flag);
        newFragment.setCancelable(flag);
        newFragment.show(ft, "accountDialog");
    }

    public void lockSubscriptionButton(boolean subscribed) {
        // Always passes true to showSubscriptionsListener, which must already be set.
        showSubscriptionsListener.onTaskComplete(true);
    }

    public void updateSubscriptionPeriods(String periods) {

    }

    //endregion

    //region Animation

    public void showFadeAnimation() {
        // Fades the pager from full opacity to 10% over 500 ms during a refresh.
        Animation objFadeAnim = new AlphaAnimation(1, .1f);
        objFadeAnim.setDuration(500);
        final BaseArchiveActivity context = this;

        objFadeAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation arg0) {
                // An animation does not keep its final alpha, so the pager is hidden once the fade
                // ends to stay out of view.
                context.pager.setVisibility(View.INVISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {}

            public void onAnimationStart(Animation animation) {}
        });
        pager.startAnimation(objFadeAnim);
    }

    public void showAppearAnimation() {
        Animation objAppearAnim = AnimationUtils.loadAnimation(this, R.anim.appear);
        final BaseArchiveActivity context = this;
        objAppearAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {}

            public void onAnimationRepeat(Animation animation) {}

            public void onAnimationStart(Animation animation) {
                // The pager is made visible as the appear animation starts, reversing the hide
                // from showFadeAnimation.
                context.pager.setVisibility(View.VISIBLE);
            }
        });
        pager.startAnimation(objAppearAnim);
    }

    //endregion

}
