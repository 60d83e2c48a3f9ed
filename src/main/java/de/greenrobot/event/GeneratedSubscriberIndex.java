/*
 * Tells a caller which handler methods a given subscriber class has. createSubscribersFor compares
 * the class against fourteen fixed UI classes and, on a match, builds a new array of descriptors
 * through the inherited createSubscriberMethod. Each descriptor pairs a method name with the
 * single event type it receives, a ThreadMode, an int and a boolean flag. Nothing is cached here,
 * so every call for a listed class allocates fresh descriptors. A null result means this index
 * holds no entry for that class.
 */
package de.greenrobot.event;

import com.zennerix.event.AppEvent;
import com.zennerix.event.ExceptionEvent;
import com.zennerix.event.HidePostEvent;
import com.zennerix.event.PaidFeatureEvent;
import com.zennerix.event.PrivatePostEvent;
import com.zennerix.event.PurchaseEvent;
import com.zennerix.event.RewardEvent;
import com.zennerix.event.RewardNotificationEvent;
import com.zennerix.event.UserEvent;
import com.zennerix.ui.BaseActivity;
import com.zennerix.ui.FavouriteFragment;
import com.zennerix.ui.NavigationDrawerFragment;
import com.zennerix.ui.SettingsFragment;
import com.zennerix.ui.post.CheckoutFragment;
import com.zennerix.ui.post.PaidFeaturesFragment;
import com.zennerix.ui.post.PostFollowerFragment;
import com.zennerix.ui.profile.ProfileFragment;
import com.zennerix.ui.rewards.MyRewardsFragment;
import com.zennerix.ui.rewards.PurchasesFragment;
import com.zennerix.ui.rewards.RewardDetailFragment;
import com.zennerix.ui.rewards.RewardsFragment;
import com.zennerix.ui.wall.ExploreFragment;
import com.zennerix.ui.wall.HappeningFragment;

/** Maps each known subscriber class to its subscriber methods; null for unknown classes. */
class GeneratedSubscriberIndex extends SubscriberIndex {

    /**
     * Lookup is by exact class identity with ==, so a subclass of a listed fragment or of
     * BaseActivity is not matched and gets null here. The conditional chain is tested top to
     * bottom and each class appears once, so order only changes how many comparisons run:
     * CheckoutFragment, the last entry, costs fourteen, while ExploreFragment costs one. Several
     * event types are shared between subscribers. For example, PurchaseEvent.OnGetBoostReport is
     * listed for ExploreFragment, ProfileFragment and HappeningFragment, and
     * UserEvent.OnGetUserCredit for SettingsFragment, PaidFeaturesFragment and CheckoutFragment.
     */
    @Override
    final SubscriberMethod[] createSubscribersFor(Class<?> subscriberClass) {
        // Most handlers are overloads named onHandle, told apart only by their event parameter
        // type. SettingsFragment alone also uses onEventMainThread, for its receipt events.
        // PostFollowerFragment's OnCreatePaidFeaturePost entry is the only one with
        // ThreadMode.PostThread rather than MainThread. The int is 0 everywhere except
        // PurchasesFragment's OnRedeemReward entry, which has 1000, while RewardsFragment and
        // RewardDetailFragment receive the same OnRedeemReward type with 0. Entries name methods
        // by plain string, so renaming a handler or changing its event parameter in a listed class
        // means editing the matching string or class literal here too.
        return subscriberClass == ExploreFragment.class ? new SubscriberMethod[] { createSubscriberMethod(subscriberClass, "onHandle", PurchaseEvent.OnGetBoostReport.class, ThreadMode.MainThread, 0, false) } : subscriberClass == SettingsFragment.class ? new SubscriberMethod[] { createSubscriberMethod(subscriberClass, "onHandle", UserEvent.OnGetUserCredit.class, ThreadMode.MainThread, 0, true), createSubscriberMethod(subscriberClass, "onHandle", UserEvent.OnGetUserCreditFailed.class, ThreadMode.MainThread, 0, false), createSubscriberMethod(subscriberClass, "onEventMainThread", PaidFeatureEvent.OnSubmitReceiptToServer.class, ThreadMode.MainThread, 0, false), createSubscriberMethod(subscriberClass, "onEventMainThread", PaidFeatureEvent.OnSubmitReceiptToServerFailed.class, ThreadMode.MainThread, 0, false) } : subscriberClass == ProfileFragment.class ? new SubscriberMethod[] { createSubscriberMethod(subscriberClass, "onHandle", PurchaseEvent.OnGetBoostReport.class, ThreadMode.MainThread, 0, false) } : subscriberClass == MyRewardsFragment.class ? new SubscriberMethod[] { createSubscriberMethod(subscriberClass, "onHandle", RewardEvent.OnGetMyReward.class, ThreadMode.MainThread, 0, false), createSubscriberMethod(subscriberClass, "onHandle", RewardEvent.OnGetMyRewardFailed.class, ThreadMode.MainThread, 0, false), createSubscriberMethod(subscriberClass, "onHandle", RewardEvent.OnGetActionRewardDetails.class, ThreadMode.MainThread, 0, false), createSubscriberMethod(subscriberClass, "onHandle", RewardEvent.OnGetActionRewardDetailsFailed.class, ThreadMode.MainThread, 0, false), createSubscriberMethod(subscriberClass, "onHandle", RewardEvent.OnConvertGems.class, ThreadMode.MainThread, 0, false) } : subscriberClass == NavigationDrawerFragment.class ? new SubscriberMethod[] { createSubscriberMethod(subscriberClass, "onHandle", RewardEvent.OnGetMyReward.class, ThreadMode.MainThread, 0, true) } : subscriberClass == PurchasesFragment.class ? new SubscriberMethod[] { createSubscriberMethod(subscriberClass, "onHandle", PurchaseEvent.OnGetPurchasedItems.class, ThreadMode.MainThread, 0, false), createSubscriberMethod(subscriberClass, "onHandle", PurchaseEvent.OnGetPurchasedItemsFailed.class, ThreadMode.MainThread, 0, false), createSubscriberMethod(subscriberClass, "onHandle", PurchaseEvent.OnRedeemReward.class, ThreadMode.MainThread, 1000, true), createSubscriberMethod(subscriberClass, "onHandle", PurchaseEvent.OnInvalidate.class, ThreadMode.MainThread, 0, true) } : subscriberClass == FavouriteFragment.class ? new SubscriberMethod[] { createSubscriberMethod(subscriberClass, "onHandle", PrivatePostEvent.PrivatePostSuccess.class, ThreadMode.MainThread, 0, true) } : subscriberClass == RewardsFragment.class ? new SubscriberMethod[] { createSubscriberMethod(subscriberClass, "onHandle", RewardEvent.OnGetRewardItems.class, ThreadMode.MainThread, 0, false), createSubscriberMethod(subscriberClass, "onHandle", RewardEvent.OnGetRewardItemsFailed.class, ThreadMode.MainThread, 0, false), createSubscriberMethod(subscriberClass, "onHandle", PurchaseEvent.OnRedeemReward.class, ThreadMode.MainThread, 0, true), createSubscriberMethod(subscriberClass, "onHandle", PurchaseEvent.OnRedeemRewardFailed.class, ThreadMode.MainThread, 0, false) } : subscriberClass == PaidFeaturesFragment.class ? new SubscriberMethod[] { createSubscriberMethod(subscriberClass, "onHandle", PaidFeatureEvent.OnGetPaidFeatures.class, ThreadMode.MainThread, 0, false), createSubscriberMethod(subscriberClass, "onHandle", PaidFeatureEvent.OnGetPaidFeaturesFailed.class, ThreadMode.MainThread, 0, false), createSubscriberMethod(subscriberClass, "onHandle", UserEvent.OnGetUserCredit.class, ThreadMode.MainThread, 0, false), createSubscriberMethod(subscriberClass, "onHandle", UserEvent.OnGetUserCreditFailed.class, ThreadMode.MainThread, 0, false) } : subscriberClass == HappeningFragment.class ? new SubscriberMethod[] { createSubscriberMethod(subscriberClass, "onHandle", PurchaseEvent.OnGetBoostReport.class, ThreadMode.MainThread, 0, false), createSubscriberMethod(subscriberClass, "onHandle", RewardNotificationEvent.OnGetRewardNotification.class, ThreadMode.MainThread, 0, false), createSubscriberMethod(subscriberClass, "onHandle", RewardNotificationEvent.OnGetRewardNotificationFailed.class, ThreadMode.MainThread, 0, false), createSubscriberMethod(subscriberClass, "onHandle", HidePostEvent.HidePostSuccess.class, ThreadMode.MainThread, 0, false), createSubscriberMethod(subscriberClass, "onHandle", HidePostEvent.HidePostFailed.class, ThreadMode.MainThread, 0, false) } : subscriberClass == PostFollowerFragment.class ? new SubscriberMethod[] { createSubscriberMethod(subscriberClass, "onHandle", AppEvent.OnCreatePaidFeaturePost.class, ThreadMode.PostThread, 0, false) } : subscriberClass == BaseActivity.class ? new SubscriberMethod[] { createSubscriberMethod(subscriberClass, "onHandle", ExceptionEvent.class, ThreadMode.MainThread, 0, false) } : subscriberClass == RewardDetailFragment.class ? new SubscriberMethod[] { createSubscriberMethod(subscriberClass, "onHandle", PurchaseEvent.OnInvalidate.class, ThreadMode.MainThread, 0, false), createSubscriberMethod(subscriberClass, "onHandle", PurchaseEvent.OnInvalidateFailed.class, ThreadMode.MainThread, 0, false), createSubscriberMethod(subscriberClass, "onHandle", PurchaseEvent.OnRedeemReward.class, ThreadMode.MainThread, 0, false), createSubscriberMethod(subscriberClass, "onHandle", PurchaseEvent.OnRedeemRewardFailed.class, ThreadMode.MainThread, 0, false) } : subscriberClass == CheckoutFragment.class ? new SubscriberMethod[] { createSubscriberMethod(subscriberClass, "onHandle", PaidFeatureEvent.OnGetPaidFeatures.class, ThreadMode.MainThread, 0, true), createSubscriberMethod(subscriberClass, "onHandle", PaidFeatureEvent.OnGetPaidFeaturesFailed.class, ThreadMode.MainThread, 0, false), createSubscriberMethod(subscriberClass, "onHandle", UserEvent.OnGetUserCredit.class, ThreadMode.MainThread, 0, true), createSubscriberMethod(subscriberClass, "onHandle", UserEvent.OnGetUserCreditFailed.class, ThreadMode.MainThread, 0, false), createSubscriberMethod(subscriberClass, "onHandle", PurchaseEvent.OnGetCouponDetail.class, ThreadMode.MainThread, 0, true), createSubscriberMethod(subscriberClass, "onHandle", PurchaseEvent.OnGetCouponDetailFailed.class, ThreadMode.MainThread, 0, false), createSubscriberMethod(subscriberClass, "onHandle", PaidFeatureEvent.OnBoostPost.class, ThreadMode.MainThread, 0, false), createSubscriberMethod(subscriberClass, "onHandle", PaidFeatureEvent.OnBoostPostFailed.class, ThreadMode.MainThread, 0, false) } : null;
    }
}
