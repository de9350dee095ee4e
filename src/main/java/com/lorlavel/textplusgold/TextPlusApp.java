package com.lorlavel.textplusgold;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.textplusgold.service.BackgroundPullService;
import com.lorlavel.textplusgold.service.BillingService;
import com.lorlavel.textplusgold.service.MediaButtonReceiver;
import com.lorlavel.textplusgold.service.SMSReceiver;
import com.lorlavel.textplusgold.service.VoiceService;
import com.lorlavel.textplusgold.service.WearableService;
import com.lorlavel.textplusgold.view.DialogActivity;
import com.lorlavel.textplusgold.view.NewsfeedActivity;
import com.lorlavel.textplusgold.view.PopupActivity;
import com.lorlavel.textplusgold.view.SimpleWebviewActivity;
import com.lorlavel.textplusgold.view.alias.AliasDetailsActivity;
import com.lorlavel.textplusgold.view.alias.AliasEmailActivity;
import com.lorlavel.textplusgold.view.alias.AliasNumberActivity;
import com.lorlavel.textplusgold.view.alias.AliasPostRegistrationActivity;
import com.lorlavel.textplusgold.view.alias.AliasUsernameActivity;
import com.lorlavel.textplusgold.view.alias.SMSCodeActivity;
import com.lorlavel.textplusgold.view.alias.VerifyResultDialogActivity;
import com.lorlavel.textplusgold.view.billing.CountryPickerActivity;
import com.lorlavel.textplusgold.view.billing.PurchaseActivity;
import com.lorlavel.textplusgold.view.billing.RateDetailsActivity;
import com.lorlavel.textplusgold.view.billing.RatesActivity;
import com.lorlavel.textplusgold.view.billing.SponsorPayActivity;
import com.lorlavel.textplusgold.view.billing.SubscriptionActivity;
import com.lorlavel.textplusgold.view.compose.ComposeActivity;
import com.lorlavel.textplusgold.view.compose.ComposeFragment;
import com.lorlavel.textplusgold.view.convo.ConvoInviteActivity;
import com.lorlavel.textplusgold.view.convo.ConvoInviteFragment;
import com.lorlavel.textplusgold.view.convo.ConvoListActivity;
import com.lorlavel.textplusgold.view.convo.ConvoListFragment;
import com.lorlavel.textplusgold.view.convo.ConvoPostsActivity;
import com.lorlavel.textplusgold.view.convo.ConvoPostsFragment;
import com.lorlavel.textplusgold.view.help.ContactSupportFragment;
import com.lorlavel.textplusgold.view.help.NextplusUpgradeActivity;
import com.lorlavel.textplusgold.view.home.HomeActivity;
import com.lorlavel.textplusgold.view.home.HomeTabActivity;
import com.lorlavel.textplusgold.view.multimedia.FullscreenImageActivity;
import com.lorlavel.textplusgold.view.people.PeopleFragment;
import com.lorlavel.textplusgold.view.search.PeopleSearchActivity;
import com.lorlavel.textplusgold.view.settings.C2DMErrorActivity;
import com.lorlavel.textplusgold.view.settings.ChangePasswordActivity;
import com.lorlavel.textplusgold.view.settings.ChangeTptnActivity;
import com.lorlavel.textplusgold.view.settings.ForgotPasswordActivity;
import com.lorlavel.textplusgold.view.settings.ManageAliasesActivity;
import com.lorlavel.textplusgold.view.settings.ProfileRegistrationActivity;
import com.lorlavel.textplusgold.view.settings.SettingsActivity;
import com.lorlavel.textplusgold.view.settings.VerifyEmailActivity;
import com.lorlavel.textplusgold.view.sms.SMSComposeActivity;
import com.lorlavel.textplusgold.view.sms.SMSComposeFragment;
import com.lorlavel.textplusgold.view.sms.SMSPostsActivity;
import com.lorlavel.textplusgold.view.sms.SMSPostsFragment;
import com.lorlavel.textplusgold.view.startup.InitActivity;
import com.lorlavel.textplusgold.view.startup.InitLandingActivity;
import com.lorlavel.textplusgold.view.startup.InitLoginActivity;
import com.lorlavel.textplusgold.view.tptn.TptnDialogActivity;
import com.lorlavel.textplusgold.view.tptn.TptnShareActivity;
import com.lorlavel.textplusgold.view.user.UserDetailsActivity;
import com.lorlavel.textplusgold.view.user.UserDetailsAvatarActivity;
import com.lorlavel.textplusgold.view.user.UserDetailsEditActivity;
import com.lorlavel.textplusgold.view.user.UserDetailsEditFragment;
import com.lorlavel.textplusgold.view.user.UserDetailsEditLocationActivity;
import com.lorlavel.textplusgold.view.user.UserDetailsFragment;
import com.lorlavel.textplusgold.view.voice.CallLogDetailsActivity;
import com.lorlavel.textplusgold.view.voice.CallLogDetailsFragment;
import com.lorlavel.textplusgold.view.voice.CallLogFragment;
import com.lorlavel.textplusgold.view.voice.CallRatingActivity;
import com.lorlavel.textplusgold.view.voice.DialerFragment;
import com.lorlavel.textplusgold.view.voice.InCallScreenActivity;
import com.lorlavel.textplusgold.view.voice.VoiceErrorActivity;

/**
 * The app's own Application: tells the shared library which classes make up this app.
 */
public class TextPlusApp extends BaseApp {

    @Override
    public Class<?> getInitActivityClass() {
        return InitActivity.class;
    }

    @Override
    public Class<?> getInitLandingActivityClass() {
        return InitLandingActivity.class;
    }

    @Override
    public Class<?> getInitLoginActivityClass() {
        return InitLoginActivity.class;
    }

    @Override
    public Class<?> getHomeClass() {
        return HomeActivity.class;
    }

    @Override
    public Class<?> getHomeTabClass() {
        return HomeTabActivity.class;
    }

    @Override
    public Class<?> getBackgroundPullClass() {
        return BackgroundPullService.class;
    }

    @Override
    public Class<?> getVoiceServiceClass() {
        return VoiceService.class;
    }

    @Override
    public Class<?> getAliasDetailsActivityClass() {
        return AliasDetailsActivity.class;
    }

    @Override
    public Class<?> getAliasEmailActivityClass() {
        return AliasEmailActivity.class;
    }

    @Override
    public Class<?> getAliasNumberActivityClass() {
        return AliasNumberActivity.class;
    }

    @Override
    public Class<?> getAliasPostRegistrationActivityClass() {
        return AliasPostRegistrationActivity.class;
    }

    @Override
    public Class<?> getAliasSMSCodeActivityClass() {
        return SMSCodeActivity.class;
    }

    @Override
    public Class<?> getAliasUsernameActivityClass() {
        return AliasUsernameActivity.class;
    }

    @Override
    public Class<?> getBillingServiceClass() {
        return BillingService.class;
    }

    @Override
    public Class<?> getCallLogDetailsActivityClass() {
        return CallLogDetailsActivity.class;
    }

    @Override
    public Class<?> getCallLogDetailsFragmentClass() {
        return CallLogDetailsFragment.class;
    }

    @Override
    public Class<?> getCallLogFragmentClass() {
        return CallLogFragment.class;
    }

    @Override
    public Class<?> getCallRatingActivityClass() {
        return CallRatingActivity.class;
    }

    @Override
    public Class<?> getChangePasswordActivityClass() {
        return ChangePasswordActivity.class;
    }

    @Override
    public Class<?> getC2DMErrorActivityClass() {
        return C2DMErrorActivity.class;
    }

    @Override
    public Class<?> getChangeTptnActivityClass() {
        return ChangeTptnActivity.class;
    }

    @Override
    public Class<?> getComposeActivityClass() {
        return ComposeActivity.class;
    }

    @Override
    public Class<?> getComposeFragmentClass() {
        return ComposeFragment.class;
    }

    @Override
    public Class<?> getConvoInviteActivityClass() {
        return ConvoInviteActivity.class;
    }

    @Override
    public Class<?> getConvoInviteFragmentClass() {
        return ConvoInviteFragment.class;
    }

    @Override
    public Class<?> getConvoListActivityClass() {
        return ConvoListActivity.class;
    }

    @Override
    public Class<?> getConvoListFragmentClass() {
        return ConvoListFragment.class;
    }

    @Override
    public Class<?> getConvoPostsActivityClass() {
        return ConvoPostsActivity.class;
    }

    @Override
    public Class<?> getConvoPostsFragmentClass() {
        return ConvoPostsFragment.class;
    }

    @Override
    public Class<?> getCountryPickerActivityClass() {
        return CountryPickerActivity.class;
    }

    @Override
    public Class<?> getContactSupportFragmentClass() {
        return ContactSupportFragment.class;
    }

    @Override
    public Class<?> getDialerFragmentClass() {
        return DialerFragment.class;
    }

    @Override
    public Class<?> getForgotPasswordActivityClass() {
        return ForgotPasswordActivity.class;
    }

    @Override
    public Class<?> getFullscreenImageActivityClass() {
        return FullscreenImageActivity.class;
    }

    @Override
    public Class<?> getInCallScreenActivityClass() {
        return InCallScreenActivity.class;
    }

    @Override
    public Class<?> getManageAliasesActivityClass() {
        return ManageAliasesActivity.class;
    }

    @Override
    public Class<?> getMediaButtonReceiverClass() {
        return MediaButtonReceiver.class;
    }

    @Override
    public Class<?> getNewsfeedActivityClass() {
        return NewsfeedActivity.class;
    }

    @Override
    public Class<?> getNextplusUpgradeActivityClass() {
        return NextplusUpgradeActivity.class;
    }

    @Override
    public Class<?> getPeopleFragmentClass() {
        return PeopleFragment.class;
    }

    @Override
    public Class<?> getPeopleSearchActivityClass() {
        return PeopleSearchActivity.class;
    }

    @Override
    public Class<?> getPopupActivityClass() {
        return PopupActivity.class;
    }

    @Override
    public Class<?> getProfileRegistrationActivityClass() {
        return ProfileRegistrationActivity.class;
    }

    @Override
    public Class<?> getPurchaseActivityClass() {
        return PurchaseActivity.class;
    }

    @Override
    public Class<?> getRateDetailsActivityClass() {
        return RateDetailsActivity.class;
    }

    @Override
    public Class<?> getRatesActivityClass() {
        return RatesActivity.class;
    }

    @Override
    public Class<?> getSMSComposeActivityClass() {
        return SMSComposeActivity.class;
    }

    @Override
    public Class<?> getSMSComposeFragmentClass() {
        return SMSComposeFragment.class;
    }

    @Override
    public Class<?> getSMSPostsActivityClass() {
        return SMSPostsActivity.class;
    }

    @Override
    public Class<?> getSMSPostsFragmentClass() {
        return SMSPostsFragment.class;
    }

    @Override
    public Class<?> getSMSReceiverClass() {
        return SMSReceiver.class;
    }

    @Override
    public Class<?> getSettingsActivityClass() {
        return SettingsActivity.class;
    }

    @Override
    public Class<?> getSponsorPayActivityClass() {
        return SponsorPayActivity.class;
    }

    @Override
    public Class<?> getTptnDialogActivityClass() {
        return TptnDialogActivity.class;
    }

    @Override
    public Class<?> getTptnShareActivityClass() {
        return TptnShareActivity.class;
    }

    @Override
    public Class<?> getUserDetailsActivityClass() {
        return UserDetailsActivity.class;
    }

    @Override
    public Class<?> getUserDetailsAvatarActivityClass() {
        return UserDetailsAvatarActivity.class;
    }

    @Override
    public Class<?> getUserDetailsEditActivityClass() {
        return UserDetailsEditActivity.class;
    }

    @Override
    public Class<?> getUserDetailsEditFragmentClass() {
        return UserDetailsEditFragment.class;
    }

    @Override
    public Class<?> getUserDetailsEditLocationActivityClass() {
        return UserDetailsEditLocationActivity.class;
    }

    @Override
    public Class<?> getUserDetailsFragmentClass() {
        return UserDetailsFragment.class;
    }

    @Override
    public Class<?> getVerifyEmailActivityClass() {
        return VerifyEmailActivity.class;
    }

    @Override
    public Class<?> getVerifyResultDialogActivityClass() {
        return VerifyResultDialogActivity.class;
    }

    @Override
    public Class<?> getVoiceErrorActivityClass() {
        return VoiceErrorActivity.class;
    }

    @Override
    public Class<?> getSubscriptionActivity() {
        return SubscriptionActivity.class;
    }

    @Override
    public Class<?> getDialogActivityClass() {
        return DialogActivity.class;
    }

    @Override
    public Class<?> getSimpleWebviewActivityClass() {
        return SimpleWebviewActivity.class;
    }

    @Override
    public Class<?> getWearableServiceClass() {
        return WearableService.class;
    }

    @Override
    public String getAdmarvelPartnerId() {
        return getString(R.string.admarvel_partner_id);
    }

    @Override
    public String getAdmarvelSiteId() {
        return getString(R.string.admarvel_site_id);
    }

    @Override
    public String getCAsuperSonicId() {
        return getString(R.string.supersonic_ca_id);
    }

    @Override
    public String getUSsuperSonicId() {
        return getString(R.string.supersonic_us_id);
    }

    @Override
    public String getFactualPartnerId() {
        return getString(R.string.factual_partner_id);
    }

    @Override
    public String getSponsorPayApiKey() {
        return getString(R.string.sponsorpay_api_key);
    }

    @Override
    public String getSponsorPayAppId() {
        return getString(R.string.sponsorpay_app_id);
    }

    @Override
    public String getTapjoyUsCurrencyId() {
        return getString(R.string.tapjoy_us_currency_id);
    }

    @Override
    public String getTapjoyCaCurrencyId() {
        return getString(R.string.tapjoy_ca_currency_id);
    }

    @Override
    public String getTapjoyUsVideoCurrencyId() {
        return getString(R.string.tapjoy_us_video_currency_id);
    }

    @Override
    public String getTapjoyCaVideoCurrencyId() {
        return getString(R.string.tapjoy_ca_video_currency_id);
    }

    @Override
    public AndroidMarket getMarket() {
        return AndroidMarket.DEFAULT;
    }

    @Override
    public boolean supportsVoice() {
        return true;
    }

    @Override
    public boolean isTptnEnabled() {
        return true;
    }

    @Override
    public boolean displayAds() {
        return true;
    }

    @Override
    public boolean fullVoiceLaunch() {
        return true;
    }

    @Override
    public boolean supportsEmergencyCalls() {
        return false;
    }

    @Override
    public boolean getIntegrateDefault() {
        return false;
    }
}
