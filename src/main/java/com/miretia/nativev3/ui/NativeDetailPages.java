/*
 * Turns a route string and an optional argument Bundle into the Fragment for that detail page, or
 * null when no page claims the route. The single create method walks a fixed, ordered chain. Exact
 * string tests that build a page directly are mixed with calls to page-group factories, which
 * return null for routes they do not own. The first match wins, so where a check sits decides
 * which page a route opens when two groups could both claim it. The class has no fields, so calls
 * share no state.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.os.Bundle;

import com.miretia.nativev3.community.GroupInvitePages;
import com.miretia.nativev3.community.OrdinaryGroupPages;
import com.miretia.nativev3.learning.LearningPages;
import com.miretia.nativev3.membership.MembershipPages;
import com.miretia.nativev3.membership.MembershipPurchasePages;
import com.miretia.nativev3.merchant33.MerchantAfterSalesFragment;
import com.miretia.nativev3.merchant33.MerchantCashCheckoutFragment;
import com.miretia.nativev3.merchant33.MerchantCashOrdersFragment;
import com.miretia.nativev3.merchant33.MerchantOperationsFragment;
import com.miretia.nativev3.merchant33.MerchantPaymentFragment;
import com.miretia.nativev3.merchant33.MerchantTeamFragment;
import com.miretia.nativev3.merchant33.MerchantVariantsFragment;
import com.miretia.nativev3.payment.PaymentPages;
import com.miretia.nativev3.regionmap.RegionMapPages;
import com.miretia.nativev3.rights.LegacyRightsOperationPages;
import com.miretia.nativev3.tasks.TaskCenterFragment;
import com.miretia.nativev3.tasks.TaskClaimPages;
import com.miretia.nativev3.ui.details.AddressPages;
import com.miretia.nativev3.ui.details.AdvisorAllocationPage;
import com.miretia.nativev3.ui.details.AdvisorNodeDismissPage;
import com.miretia.nativev3.ui.details.AdvisorNodeReviewPage;
import com.miretia.nativev3.ui.details.AdvisorOperationPages;
import com.miretia.nativev3.ui.details.AdvisorPages;
import com.miretia.nativev3.ui.details.AdvisorSmallNodesPages;
import com.miretia.nativev3.ui.details.AlmanacPage;
import com.miretia.nativev3.ui.details.AnnouncementPages;
import com.miretia.nativev3.ui.details.AssetPages;
import com.miretia.nativev3.ui.details.AvatarActionPages;
import com.miretia.nativev3.ui.details.AvatarPages;
import com.miretia.nativev3.ui.details.BusinessClosedPages;
import com.miretia.nativev3.ui.details.C2cLifecyclePages;
import com.miretia.nativev3.ui.details.CashApplicationPages;
import com.miretia.nativev3.ui.details.CertificatePages;
import com.miretia.nativev3.ui.details.ChatMediaPages;
import com.miretia.nativev3.ui.details.CommercePages;
import com.miretia.nativev3.ui.details.CommunityReadPages;
import com.miretia.nativev3.ui.details.ContactGroupPages;
import com.miretia.nativev3.ui.details.ConversationLocalPages;
import com.miretia.nativev3.ui.details.ExceptionOrdersPage;
import com.miretia.nativev3.ui.details.FundsPages;
import com.miretia.nativev3.ui.details.GroupReadPages;
import com.miretia.nativev3.ui.details.HistoryPages;
import com.miretia.nativev3.ui.details.HongStatsPage;
import com.miretia.nativev3.ui.details.HotdramaRightsPage;
import com.miretia.nativev3.ui.details.IdentityOperationPages;
import com.miretia.nativev3.ui.details.ImageSendPages;
import com.miretia.nativev3.ui.details.LearningEditorPage;
import com.miretia.nativev3.ui.details.LearningMediaEditorPage;
import com.miretia.nativev3.ui.details.LegacyRightsPages;
import com.miretia.nativev3.ui.details.ManagerFeedbackPages;
import com.miretia.nativev3.ui.details.MemberPasswordPage;
import com.miretia.nativev3.ui.details.MerchantPages;
import com.miretia.nativev3.ui.details.MerchantShippingPages;
import com.miretia.nativev3.ui.details.MessageImagePages;
import com.miretia.nativev3.ui.details.NativeMediaCatalogPage;
import com.miretia.nativev3.ui.details.NativeWorkbenchPages;
import com.miretia.nativev3.ui.details.NodeRatingPage;
import com.miretia.nativev3.ui.details.OriginalAffiliatePages;
import com.miretia.nativev3.ui.details.OriginalCommerceRoutes;
import com.miretia.nativev3.ui.details.OriginalCrmPages;
import com.miretia.nativev3.ui.details.OriginalDefaultAdvisorPages;
import com.miretia.nativev3.ui.details.OriginalFinancialRoutes;
import com.miretia.nativev3.ui.details.OriginalGroupPages;
import com.miretia.nativev3.ui.details.OriginalLeadsPages;
import com.miretia.nativev3.ui.details.OriginalMallPages;
import com.miretia.nativev3.ui.details.OriginalPoolDepositPage;
import com.miretia.nativev3.ui.details.OriginalQuickTradePages;
import com.miretia.nativev3.ui.details.OriginalWorksPages;
import com.miretia.nativev3.ui.details.PersonalReadPages;
import com.miretia.nativev3.ui.details.ProfileBackgroundPages;
import com.miretia.nativev3.ui.details.ProfilePages;
import com.miretia.nativev3.ui.details.RecycleApplicationPages;
import com.miretia.nativev3.ui.details.ReferralPages;
import com.miretia.nativev3.ui.details.RegionHistoricalPages;
import com.miretia.nativev3.ui.details.RegionInventoryPages;
import com.miretia.nativev3.ui.details.RegionOriginalOrderPages;
import com.miretia.nativev3.ui.details.RegionPages;
import com.miretia.nativev3.ui.details.ReviewedWorkspacePages;
import com.miretia.nativev3.ui.details.RightsCashHubPage;
import com.miretia.nativev3.ui.details.RightsHistoryDirectory;
import com.miretia.nativev3.ui.details.RightsHubPages;
import com.miretia.nativev3.ui.details.RolePages;
import com.miretia.nativev3.ui.details.SecurityPages;
import com.miretia.nativev3.ui.details.SettingsPages;
import com.miretia.nativev3.ui.details.SpecialistConversionPage;
import com.miretia.nativev3.ui.details.SpecialistPages;
import com.miretia.nativev3.ui.details.StoredPoolExitPage;
import com.miretia.nativev3.ui.details.SupportReplyPages;
import com.miretia.nativev3.ui.details.SynthesisClaimPage;
import com.miretia.nativev3.ui.details.SynthesisDirectory;
import com.miretia.nativev3.ui.details.TradePages;
import com.miretia.nativev3.ui.details.UpdatePage;
import com.miretia.nativev3.ui.details.VideoMessagePages;
import com.miretia.nativev3.ui.details.VideoSendPages;
import com.miretia.nativev3.ui.details.VoiceMessagePages;
import com.miretia.nativev3.ui.details.VoiceSendPages;
import com.miretia.nativev3.ui.details.WithdrawalCancellationPages;
import com.miretia.nativev3.voucher.VoucherOperationPages;

import java.util.Arrays;

/**
 * Implements DetailPageFactory without fields, so one instance can serve any number of calls; all
 * behaviour lives in create.
 */
public final class NativeDetailPages implements DetailPageFactory {
  @Override
  public Fragment create(String route, Bundle arguments) {
    // These first checks call equals on the literal, so a null route fails them and reaches the
    // null guard below instead of throwing. The three merchant-ops routes share one page, whose
    // create receives the route itself and no arguments.
    if ("merchant-ops".equals(route) || "merchant-ops-channel".equals(route)
        || "merchant-ops-payment".equals(route))
      return MerchantOpsPage.create(route);
    // Built with its no-argument constructor, so any arguments given for this route are not handed
    // to the page.
    if ("merchant-ops-orders".equals(route)) return new MerchantOrdersPage();
    // Three routes share one directory page, which gets both the route and the arguments
    // unchanged, null included.
    if ("merchant-directory".equals(route) || "merchant-public-shop".equals(route)
        || "merchant-live-groups".equals(route)) return MerchantDirectoryPage.create(route, arguments);
    if ("live-console".equals(route)) return LiveConsolePage.create(arguments);
    // Four live-console routes, checked after the plain live-console route, all go to one commerce
    // page that is told which route opened it.
    if ("live-console-shelf".equals(route) || "live-console-catalog".equals(route)
        || "live-console-host-orders".equals(route) || "live-console-store-orders".equals(route)) {
      return LiveConsoleCommercePage.create(route, arguments);
    }

    // From here on the code calls route.equals, which would throw NullPointerException on null.
    // Returning here means a null route yields no page.
    if (route == null) return null;
    if (route.equals("personal-help")) return new PersonalHelpFragment();
    if (route.equals("synthesis-and-acceleration")) return new SynthesisDirectory();
    // MallPages is asked before the card-swap and merchant checks below, so any route it claims
    // never reaches them. A null return means it did not take the route, and the chain continues.
    Fragment malls = MallPages.create(route, arguments);
    if (malls != null) return malls;
    if (route.equals("card-swap")) return CardSwapFragment.create();
    // Same fragment class as card-swap, but reached through page with the fixed "mine" key instead
    // of create.
    if (route.equals("card-swap-mine")) return CardSwapFragment.page("mine", "");
    if (route.equals("native-workbench-model")) return MerchantModelFragment.create(arguments);
    // Null arguments become an empty Bundle before the call, so the settings page always receives
    // a non-null bundle; a non-null bundle is passed through uncopied.
    if (route.equals("native-workbench-call-settings")) {
      return CustomerCallSettingsFragment.create(
          arguments == null ? new Bundle() : arguments);
    }
    // The fragment is built here and given its arguments directly: a copy when the caller supplied
    // a bundle, so later caller changes do not reach the page, and an empty Bundle otherwise.
    // setArguments runs on a new, unattached instance, as Fragment requires.
    if (route.equals("workbench-more-apps")) {
      Fragment apps = new MyAppsFragment();
      apps.setArguments(arguments == null ? new Bundle() : new Bundle(arguments));
      return apps;
    }
    if (route.equals("merchant-shop-operations")
        || route.equals("merchant-product-operations")) {
      return MerchantOperationsFragment.create(route, arguments == null ? new Bundle() : arguments);
    }
    // Both the merchant-scoped and the bare product-variants route open the same fragment, which
    // is passed the route as well as the raw, possibly null, arguments.
    if (route.equals("merchant-product-variants") || route.equals("product-variants")) {
      return MerchantVariantsFragment.create(route, arguments);
    }
    if (route.equals("merchant-team") || route.equals("merchant-team-shops")
        || route.equals("merchant-team-products")) {
      return MerchantTeamFragment.create(route, arguments);
    }
    if (route.equals("merchant-cash-checkout")) {
      return MerchantCashCheckoutFragment.create(arguments);
    }
    if (route.equals("merchant-cash-orders")) {
      return MerchantCashOrdersFragment.create(arguments);
    }
    // The cash after-sales route shares the merchant after-sales fragment; arguments pass through
    // unchanged and may be null.
    if (route.equals("merchant-after-sales") || route.equals("cash-after-sales")) {
      return MerchantAfterSalesFragment.create(route, arguments);
    }
    // Written with the literal on the left like the first block, although route is already known
    // to be non-null at this point.
    if ("mall-affiliate".equals(route) || "mall-affiliate-orders".equals(route)
        || "mall-affiliate-settings".equals(route)) {
      return MallAffiliatePage.create(route, arguments);
    }
    if (route.equals("merchant-payment-config")) {
      return MerchantPaymentFragment.create(arguments == null ? new Bundle() : arguments);
    }
    // Both the plural list route and the singular route go to one page group, which receives the
    // route to tell them apart.
    if (route.equals("region-order-confirmations")
        || route.equals("region-order-confirmation")) {
      return RegionOriginalOrderPages.create(route, arguments);
    }
    // From here the chain alternates between page-group factories and single routes. Each factory
    // returns null for routes it does not own, and the if that follows passes control on.
    // Returning without that test would end the chain early with null and hide every later page.
    Fragment regionOrder = RegionInventoryPages.create(route, arguments);
    if (regionOrder != null) return regionOrder;
    Fragment workbench = NativeWorkbenchPages.create(route, arguments);
    if (workbench != null) return workbench;
    Fragment people = MessagePeoplePages.create(route, arguments);
    if (people != null) return people;
    // These two factories return their concrete page types rather than Fragment; the null test
    // works the same way.
    RightsHistoryDirectory history = RightsHistoryDirectory.create(route, arguments);
    if (history != null) return history;
    RightsCashHubPage cashHub = RightsCashHubPage.create(route, arguments);
    if (cashHub != null) return cashHub;
    // Address pages receive a copy of the arguments or an empty Bundle, never the caller's own
    // instance.
    Fragment address = AddressPages.create(route,
        arguments == null ? new Bundle() : new Bundle(arguments));
    if (address != null) return address;
    // Arrays.asList(...).contains compares with equals, so only these four exact strings match.
    // The live commerce page is given the route but not the arguments.
    if (Arrays.asList("live-commerce-app", "live-commerce-package",
        "live-commerce-activation", "live-commerce-deployment").contains(route)) {
      return LiveCommerceAppPage.create(route);
    }
    // Two legacy media routes share one catalog page and differ only in the boolean passed to
    // create: true for the TV live hall route, false for the movies index.
    if (route.equals("legacy-pages-apps-tv-live-hall")) return NativeMediaCatalogPage.create(true);
    if (route.equals("legacy-pages-apps-movies-index")) return NativeMediaCatalogPage.create(false);
    if (route.equals("original-pool-deposit")) return OriginalPoolDepositPage.create(arguments);
    if (route.equals("hong-original-stats")) return new HongStatsPage();
    if (route.equals("specialist-conversion")) return SpecialistConversionPage.create(arguments);
    // This branch, the two after it and advisor-node-allocation build the page themselves and set
    // a copied or empty Bundle, the same pattern as workbench-more-apps.
    if (route.equals("node-order-rating")) {
      Fragment fragment = new NodeRatingPage();
      fragment.setArguments(arguments == null ? new Bundle() : new Bundle(arguments));
      return fragment;
    }
    if (route.equals("synthesis-stored-claim")) {
      Fragment fragment = new SynthesisClaimPage();
      fragment.setArguments(arguments == null ? new Bundle() : new Bundle(arguments));
      return fragment;
    }
    if (route.equals("stored-pool-exit")) {
      Fragment fragment = new StoredPoolExitPage();
      fragment.setArguments(arguments == null ? new Bundle() : new Bundle(arguments));
      return fragment;
    }
    if (route.equals("advisor-node-dismiss")) return AdvisorNodeDismissPage.create(arguments);
    if (route.equals("advisor-node-review")) return AdvisorNodeReviewPage.create(arguments);
    if (route.equals("advisor-node-allocation")) {
      Fragment fragment = new AdvisorAllocationPage();
      fragment.setArguments(arguments == null ? new Bundle() : new Bundle(arguments));
      return fragment;
    }
    Fragment hub = RightsHubPages.create(route, arguments);
    if (hub != null) return hub;
    if (route.equals("exception-orders")) return new ExceptionOrdersPage();
    if (route.equals("almanac")) return new AlmanacPage();
    if (route.equals("update")) return new UpdatePage();
    Fragment background = ProfileBackgroundPages.create(route, arguments);
    if (background != null) return background;
    Fragment read = CommunityReadPages.create(route, arguments);
    if (read != null) return read;
    // One page answers to a short name, a legacy-prefixed name, and the path with and without a
    // leading slash. Matching is exact, so every accepted spelling has to be listed.
    if (Arrays.asList("xunzhou", "legacy-pages-home-xunzhou-chat",
        "pages/home/xunzhou-chat", "/pages/home/xunzhou-chat").contains(route)) {
      return new XunzhouFragment();
    }
    // Share routes match only when arguments exist and hold a card key; && evaluates left to
    // right, so containsKey never runs on null. A share route without them falls through to later
    // checks and, if nothing else claims it, ends as null.
    if (Arrays.asList("share-live", "share-app", "legacy-pages-im-share-app",
        "pages/im/share-app", "/pages/im/share-app").contains(route) && arguments != null
        && arguments.containsKey("card")) {
      // A card string that fromPayload rejects with IllegalArgumentException does not fail the
      // call: the same string opens a plain card page instead. Any other exception from
      // fromPayload still reaches the caller.
      try {
        return LiveShareFragment.fromPayload(arguments.getString("card"));
      } catch (IllegalArgumentException ignored) {
        return LiveCardOpenFragment.create(arguments.getString("card"));
      }
    }
    // The home dashboard is asked through a page method instead of create and gets only the route.
    Fragment home = ApprovedHomeDashboard.page(route);
    if (home != null) return home;
    if (route.equals("member-password")) return new MemberPasswordPage();
    Fragment advisor = OriginalDefaultAdvisorPages.create(route, arguments);
    if (advisor != null) return advisor;
    Fragment advisorNodes = AdvisorSmallNodesPages.create(route, arguments);
    if (advisorNodes != null) return advisorNodes;
    Fragment works = OriginalWorksPages.create(route, arguments);
    if (works != null) return works;
    Fragment region = RegionHistoricalPages.create(route, arguments);
    if (region != null) return region;
    Fragment regionMap = RegionMapPages.create(route, arguments);
    if (regionMap != null) return regionMap;
    Fragment membershipPurchase = MembershipPurchasePages.create(route, arguments);
    if (membershipPurchase != null) return membershipPurchase;
    Fragment taskClaim = TaskClaimPages.create(route, arguments);
    if (taskClaim != null) return taskClaim;
    // Identity operations get the caller's bundle directly when present, and an empty Bundle only
    // when it was null.
    Fragment identityOp = IdentityOperationPages.create(route,
        arguments == null ? new Bundle() : arguments);
    if (identityOp != null) return identityOp;
    Fragment advisorOp = AdvisorOperationPages.create(route, arguments);
    if (advisorOp != null) return advisorOp;
    Fragment recycle = RecycleApplicationPages.create(route, arguments);
    if (recycle != null) return recycle;
    Fragment remainingGroup = OrdinaryGroupPages.create(route, arguments);
    if (remainingGroup != null) return remainingGroup;
    Fragment cash = CashApplicationPages.create(route, arguments);
    if (cash != null) return cash;
    Fragment c2c = C2cLifecyclePages.create(route, arguments);
    if (c2c != null) return c2c;
    Fragment withdraw = WithdrawalCancellationPages.create(route, arguments);
    if (withdraw != null) return withdraw;
    // The media editor is asked before the learning editor and the general learning pages, so any
    // route it claims is served by it even if a later group also knows that route.
    Fragment audioEditor = LearningMediaEditorPage.create(route, arguments);
    if (audioEditor != null) return audioEditor;
    Fragment learningList = LearningEditorPage.create(route, arguments);
    if (learningList != null) return learningList;
    // The task center is reached by four exact spellings, including the slash and no-slash legacy
    // paths, and is created without arguments.
    if (Arrays.asList("task-center", "legacy-pages-activity-activity",
        "pages/activity/activity", "/pages/activity/activity").contains(route)) {
      return TaskCenterFragment.create();
    }
    Fragment learning = LearningPages.create(route, arguments);
    if (learning != null) return learning;
    Fragment invite = GroupInvitePages.create(route, arguments);
    if (invite != null) return invite;
    Fragment trade = TradePages.create(route, arguments);
    if (trade != null) return trade;
    Fragment payment = PaymentPages.create(route, arguments);
    if (payment != null) return payment;
    Fragment legacy = LegacyRightsOperationPages.create(route, arguments);
    if (legacy != null) return legacy;
    Fragment voucher = VoucherOperationPages.create(route, arguments);
    if (voucher != null) return voucher;
    Fragment rights = LegacyRightsPages.create(route, arguments);
    if (rights != null) return rights;
    // This factory takes only the route, as does BusinessClosedPages below, so any arguments are
    // dropped for routes they claim.
    HotdramaRightsPage dramaRights = HotdramaRightsPage.create(route);
    if (dramaRights != null) return dramaRights;
    Fragment membership = MembershipPages.create(route, arguments);
    if (membership != null) return membership;
    Fragment affiliate = OriginalAffiliatePages.create(route, arguments);
    if (affiliate != null) return affiliate;
    Fragment commerce = OriginalCommerceRoutes.create(route, arguments);
    if (commerce != null) return commerce;
    Fragment finance = OriginalFinancialRoutes.create(route, arguments);
    if (finance != null) return finance;
    Fragment crm = OriginalCrmPages.create(route, arguments);
    if (crm != null) return crm;
    Fragment leads = OriginalLeadsPages.create(route, arguments);
    if (leads != null) return leads;
    Fragment quick = OriginalQuickTradePages.create(route, arguments);
    if (quick != null) return quick;
    Fragment closed = BusinessClosedPages.create(route);
    if (closed != null) return closed;

    // Every remaining group is tried against one base copy of the arguments, or an empty Bundle
    // when none came in. Each call gets its own fresh copy of that base, so a group that writes
    // into its bundle before returning null cannot change what the next group sees.
    Bundle args;
    if (arguments == null) args = new Bundle();
    else args = new Bundle(arguments);
    Fragment page = PersonalReadPages.create(route, new Bundle(args));
    // Reached only when PersonalReadPages did not handle ua-dividend-records itself; the dividends
    // page is then built directly with another copy of the base. Example: with null arguments the
    // base is empty, PersonalReadPages gets one empty copy and, if it returns null, UaDividends
    // gets a second.
    if (page == null && route.equals("ua-dividend-records")) {
      page = new PersonalReadPages.UaDividends();
      page.setArguments(new Bundle(args));
    }
    // Each later group runs only while page is still null, so the first group to return a fragment
    // wins and the rest are skipped. If no group matches, page stays null through to the return.
    if (page == null) page = ReviewedWorkspacePages.create(route, new Bundle(args));
    if (page == null) page = MessageImagePages.create(route, new Bundle(args));
    if (page == null) page = VoiceMessagePages.create(route, new Bundle(args));
    if (page == null) page = VideoMessagePages.create(route, new Bundle(args));
    if (page == null) page = AvatarActionPages.create(route, new Bundle(args));
    if (page == null) page = ImageSendPages.create(route, new Bundle(args));
    if (page == null) page = VoiceSendPages.create(route, new Bundle(args));
    if (page == null) page = VideoSendPages.create(route, new Bundle(args));
    if (page == null) page = ChatMediaPages.create(route, new Bundle(args));
    if (page == null) page = OriginalMallPages.create(route, new Bundle(args));
    if (page == null) page = CommercePages.create(route, new Bundle(args));
    if (page == null) page = AssetPages.create(route, new Bundle(args));
    if (page == null) page = FundsPages.create(route, new Bundle(args));
    if (page == null) page = HistoryPages.create(route, new Bundle(args));
    if (page == null) page = AdvisorPages.create(route, new Bundle(args));
    if (page == null) page = ManagerFeedbackPages.create(route, new Bundle(args));
    if (page == null) page = ProfilePages.create(route, new Bundle(args));
    if (page == null) page = RolePages.create(route, new Bundle(args));
    if (page == null) page = RegionPages.create(route, new Bundle(args));
    if (page == null) page = SecurityPages.create(route, new Bundle(args));
    if (page == null) page = SpecialistPages.create(route, new Bundle(args));
    if (page == null) page = CertificatePages.create(route, new Bundle(args));
    if (page == null) page = MerchantPages.create(route, new Bundle(args));
    if (page == null) page = ReferralPages.create(route, new Bundle(args));
    if (page == null) page = MerchantShippingPages.create(route, new Bundle(args));
    if (page == null) page = SettingsPages.create(route, new Bundle(args));
    if (page == null) page = AnnouncementPages.create(route, new Bundle(args));
    if (page == null) page = OriginalGroupPages.create(route, new Bundle(args));
    if (page == null) page = GroupReadPages.create(route, new Bundle(args));
    if (page == null) page = ConversationLocalPages.create(route, new Bundle(args));
    if (page == null) page = ContactGroupPages.create(route, new Bundle(args));
    if (page == null) page = AvatarPages.create(route, new Bundle(args));
    if (page == null) page = SupportReplyPages.create(route, new Bundle(args));
    // Null here means no check or group in the whole chain recognized the route. An example is a
    // share-app route without a card key that no later group claims.
    return page;
  }
}
