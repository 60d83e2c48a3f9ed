/*
 * Sets up process-wide services once, when the application starts, and exposes them through a
 * static instance. onCreate configures, in order, the image loader, the overflow menu, Facebook
 * login, crash reporting, the background job queue, date-time support, analytics and default
 * fonts. Other code reaches the instance through getInstance, submits jobs through enqueueJob and
 * gets the billing object through getCheckout, which builds it on first use.
 */
package com.zennerix;

import android.app.Application;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.view.ViewConfiguration;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.config.Configuration;
import com.path.android.jobqueue.log.CustomLogger;
import com.zennerix.util.CheckoutUtil;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import net.danlew.android.joda.JodaTimeAndroid;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Products;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * ACRA posts crash reports to this form endpoint using HTTP basic authentication, reading this
 * annotation when it is initialized in onCreate.
 */
@ReportsCrashes(formUri = "https://crash-reports.example/acrareport",
        formUriBasicAuthLogin = "YOUR_ACRA_LOGIN",
        formUriBasicAuthPassword = "YOUR_ACRA_PASSWORD"
        )
public class MyApplication extends Application {
	/**
	 * Assigned at the start of onCreate, so it is null until the platform has created the
	 * application, and the static accessors rely on that order.
	 */
	private static MyApplication instance;

	public JobManager jobManager;
	private Checkout checkout;

    @Override
	public void onCreate() {
		super.onCreate();

		instance = this;

		// Images cached on disk go in the app's own cache directory and expire after 7 * 24 * 60 *
		// 60 = 604800 seconds, which is seven days.
		File cacheDir = StorageUtils.getIndividualCacheDirectory(this);
		// Empty or failed URIs show one placeholder and loading shows another, while RGB_565 and
		// integer subsampling keep decoded bitmaps small; in memory only one size per image is
		// kept, and it is held weakly.
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true).resetViewBeforeLoading(true)
				.showImageForEmptyUri(R.drawable.image_ph).showImageOnFail(R.drawable.image_ph)
				.showImageOnLoading(R.drawable.placeholder) // resource or drawable
				.displayer(new FadeInBitmapDisplayer(300)).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).considerExifParams(true).build();
		// Initialize ImageLoader with configuration
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.diskCache(new LimitedAgeDiskCache(cacheDir, 7 * 24 * 60 * 60)).defaultDisplayImageOptions(options)
				.denyCacheImageMultipleSizesInMemory().memoryCache(new WeakMemoryCache()).build());

        // Force the overflow menu even on devices with a hardware menu key
        try {
            // Clearing the sHasPermanentMenuKey flag through reflection makes the framework treat
            // the device as having no menu key, so the overflow button is shown; if the field is
            // missing or inaccessible, the error is printed and startup continues.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Set Facebook's App Id and permissions needed
        Permission[] permissions = new Permission[] {
                Permission.PUBLIC_PROFILE,
                Permission.USER_FRIENDS,
                Permission.EMAIL,
                Permission.PUBLISH_ACTION
        };

        // Init SimpleFacebook configuration
        SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
                .setAppId(getString(R.string.fb_app_id))
                .setPermissions(permissions)
                .setAskForAllPermissionsAtOnce(false)
                .build();
        // Because of the builder flag above, permissions are requested one at a time rather than
        // all together.
        SimpleFacebook.setConfiguration(configuration);

        try {
            // Failures to start crash reporting, including running out of memory, are ignored so
            // the app still starts.
            ACRA.init(this);
        } catch (IllegalStateException | OutOfMemoryError e) {
            // crash reporting is optional
        }

        // The queue runs between one and three consumer threads, uses a load factor of three to
        // decide when to add consumers, and keeps idle consumers for 120 seconds; the logger
        // reports debug as disabled and formats messages without emitting them.
        Configuration jobConfig = new Configuration.Builder(this)
                .customLogger(new CustomLogger() {
                    @Override
                    public boolean isDebugEnabled() {
                        return false;
                    }

                    @Override
                    public void d(String text, Object... args) {
                        String.format(text, args);
                    }

                    @Override
                    public void e(Throwable t, String text, Object... args) {
                        String.format(text, args);
                    }

                    @Override
                    public void e(String text, Object... args) {
                        String.format(text, args);
                    }
                })
                .minConsumerCount(1)
                .maxConsumerCount(3)
                .loadFactor(3)
                .consumerKeepAlive(120)
                .build();
        jobManager = new JobManager(this, jobConfig);

        JodaTimeAndroid.init(this);

        new FlurryAgent.Builder().build(this, "YOUR_FLURRY_API_KEY");

        //calligraphy
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/Roboto-Regular.ttf")
                .setFontAttrId(R.attr.fontPath).build());
    }

	public static MyApplication getInstance() {
		return instance;
	}

	public static void enqueueJob(Job job) {
		// Needs onCreate to have run, because it dereferences instance and its jobManager; the job
		// is added without blocking the caller.
		instance.jobManager.addJobInBackground(job);
	}

    @NonNull
    public final Checkout getCheckout() {
        // The first call builds the product list and the billing wrapper, and later calls return
        // the same object.
        if (checkout == null) {
            CheckoutUtil checkoutUtil = new CheckoutUtil(this);
            Products products = Products.create();
            List<String> skus = Arrays.asList(
                    "credit_50",
                    "credit_100",
                    "credit_200",
                    "credit_500");
            // Registers all four credit SKUs under the in-app product type.
            products.add("inapp", skus);
            checkout = Checkout.forApplication(checkoutUtil.billing, products);
        }

        return checkout;
    }
}
