/*
 * Builds a trade-hall fragment that reads trading pairs, a market snapshot (depth, latest trade,
 * wallet, permissions), a recent-trade chart and paged own-order or own-trade history through a
 * TradeTransport supplied by the host activity, and lets the owner place limit orders and cancel
 * open ones. Every asynchronous callback captures the generation counter, and history reads also
 * capture recordGeneration. A reply is dropped unless current() still matches, so a pair change,
 * pause or view teardown invalidates reads already in flight. Each response must pass envelope()
 * and strict typed field checks before any view changes. A submission is written to the
 * transport's journal before it is sent. While any submission or cancellation is unresolved, new
 * orders stay blocked until it is settled through choosePending.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miretia.nativev3.domain.DisplayNumbers;
import com.miretia.nativev3.trade.MarketReadBudget;
import com.miretia.nativev3.trade.TradeCancelQuote;
import com.miretia.nativev3.trade.TradeChartSeries;
import com.miretia.nativev3.trade.TradeContract;
import com.miretia.nativev3.trade.TradeReleasePolicy;
import com.miretia.nativev3.trade.TradeSizing;
import com.miretia.nativev3.trade.TradeSubmission;
import com.miretia.nativev3.trade.TradeTransport;
import com.miretia.nativev3.ui.MainActivity;
import com.miretia.nativev3.ui.PageTheme;
import com.miretia.nativev3.ui.Ui;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TradePages {
  private TradePages() {}

  /**
   * Only the "trade-hall" route yields a fragment; any other route returns null. A null Bundle is
   * replaced with an empty one before it is attached.
   */
  public static Fragment create(String route, Bundle arguments) {
    if (!"trade-hall".equals(route)) return null;
    Hall hall = new Hall();
    hall.setArguments(arguments == null ? new Bundle() : arguments);
    return hall;
  }

  /**
   * onCreateView looks for this on the hosting activity to get its transport. Without it, owner
   * stays null and the page shows only the not-connected status.
   */
  public interface Provider {
    TradeTransport tradeTransport();
  }

  public static final class Hall extends Fragment {
    private Ui ui;

    /**
     * transport and owner are fixed when the view is created. Every later read, write and callback
     * compares owner with transport.owner(), so replies that arrive after an account switch are
     * ignored.
     */
    private TradeTransport transport;
    private TradeContract.Owner owner;
    private TradeContract.Pair pair;
    /**
     * Last verified wallet and permission snapshot for the selected pair and side. It is set to
     * null whenever it may be stale (side change, pause, stop, failed read, after a submit or
     * cancel), and updateSubmit keeps the submit button disabled while it is null.
     */
    private TradeContract.Access access;
    /**
     * Bound to the main looper so the periodic refresh runs on the UI thread and can touch views
     * directly.
     */
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    /**
     * Consecutive failed market reads. scheduleRefresh turns this into an exponential delay, and a
     * fully parsed market reply resets it to zero.
     */
    private int refreshFailures;
    /**
     * Periodic refresh calls refresh(true), so it neither reloads the history tab nor shows the
     * too-soon message. It then queues itself again. It stops once interactive is false.
     */
    private final Runnable foregroundRefresh = new Runnable() {
      @Override public void run() {
        if (!interactive) return;
        refresh(true);
        scheduleRefresh();
      }
    };
    /**
     * Incremented on pair selection, pause and view destruction. Callbacks compare the value they
     * captured against it through current().
     */
    private int generation;
    /**
     * Also incremented on every tab switch. A history page requested for an earlier tab or an
     * earlier reset therefore fails the recordToken check even when generation has not changed.
     */
    private int recordGeneration;
    private boolean interactive;
    /**
     * True while a submit, query, retire or cancel request is in flight. It blocks pair and side
     * changes, refreshes, new orders and opening the pending-request menu, so only one write runs
     * at a time.
     */
    private boolean busy;
    /**
     * Set only after the transport's pending journal has been read without error. updateSubmit
     * requires it, so a failed journal read keeps submission off.
     */
    private boolean journalReady;
    /**
     * Stops loadRecords from issuing a second page request while one is outstanding.
     * LedgerPaging's predicate checks it as well.
     */
    private boolean historyLoading;
    /**
     * next_before value from the last accepted history page. Null requests the first page.
     */
    private String cursor;
    private LinearLayout body;
    private LinearLayout pairs;
    private LinearLayout book;
    private TextView latest;
    private TextView status;
    private TextView balance;
    private TextView rules;
    private Button buy;
    private Button sell;
    private EditText price;
    private EditText amount;
    private Button submit;
    private Button uncertain;
    private LinearLayout records;
    private Button next;
    private LinearLayout chartBox;
    private boolean chartVisible;
    /**
     * Created in ledgerScroll around the outer scroll view. selectTab resets it and onDestroyView
     * closes it.
     */
    private LedgerPaging ledgerPaging;
    /**
     * The most recently shown dialog. onStop and onPause dismiss it so no confirmation outlives
     * the visible page.
     */
    private AlertDialog dialog;
    private TradeContract.Side side = TradeContract.Side.BUY;
    /**
     * Pairs keyed by id in the order the server listed them. With no requested pair, its first
     * entry becomes the default selection.
     */
    private final Map<String, TradeContract.Pair> registry = new LinkedHashMap<>();
    /**
     * Ids already rendered in the current tab. A later page that repeats one of them is rejected
     * as a whole.
     */
    private final Set<String> recordIds = new HashSet<>();
    private String tab = "open";
    /**
     * Submissions whose server result has not been proven. While this list is non-empty,
     * updateSubmit and confirm refuse new orders.
     */
    private final List<TradeSubmission> pending = new ArrayList<>();
    /**
     * Cancellation order ids read from the transport's journal. The list is always rebuilt from
     * transport.pendingCancellations(), never edited item by item.
     */
    private final List<String> pendingCancels = new ArrayList<>();
    /**
     * Market and chart reads each have their own MarketReadBudget. begin() returns a claim, a
     * negative claim means the read is refused, and finish() must accept the claim before a reply
     * is used.
     */
    private final MarketReadBudget budget = new MarketReadBudget(1_500L);
    private final MarketReadBudget chartBudget = new MarketReadBudget(5_000L);

    /**
     * The delay is min(60,000, 5,000 << min(failures, 4)) ms. Zero failures give 5 s, two give 20
     * s, and four or more give 80 s capped to 60 s. Any queued run is removed first so only one is
     * ever pending. Nothing is queued unless the page is interactive and new orders are open.
     */
    private void scheduleRefresh() {
      refreshHandler.removeCallbacks(foregroundRefresh);
      if (interactive && TradeReleasePolicy.newOrdersOpen()) {
        refreshHandler.postDelayed(
            foregroundRefresh,
            Math.min(60_000L, 5_000L << Math.min(refreshFailures, 4)));
      }
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup parent,
        Bundle saved) {
      // Fragment fields outlive a destroyed view, so state from an earlier view is cleared before
      // the new layout is built.
      pending.clear();
      pendingCancels.clear();
      registry.clear();
      recordIds.clear();
      busy = false;
      historyLoading = false;
      access = null;
      pair = null;
      cursor = null;
      chartVisible = false;
      String requestedTab = getArguments() == null
          ? "open"
          : getArguments().getString("initial_tab", "open");
      // The initial_tab argument is accepted only if it is one of the three tab keys; anything
      // else falls back to "open".
      tab = Arrays.asList("open", "history", "trades").contains(requestedTab)
          ? requestedTab
          : "open";
      ui = new Ui(getActivity());
      body = ui.col();
      RightsPalette.install(body, () -> isAdded());
      body.setBackgroundColor(Ui.BG);
      body.setPadding(
          ui.d(18), ui.d(10), ui.d(18), ui.d(22));
      ui.add(body, ui.pageHeader(
          "资产交易",
          () -> getFragmentManager().popBackStack()), 48);
      // Opens the quick-trade route with the current pair id (when one is selected) and the side
      // as "buy" or "sell". It does nothing while busy.
      ui.add(body, ui.button(
          "快捷兑换（暂未开放）", false, () -> {
            if (busy) return;
            Bundle quick = new Bundle();
            if (pair != null) quick.putString("pair_id", pair.id);
            quick.putString(
                "side", side == TradeContract.Side.BUY
                    ? "buy" : "sell");
            ((MainActivity) getActivity()).openDetail(
                "quick-trade", quick);
          }), 44);
      status = ui.status(body, "正在读取交易对…");
      pairs = ui.row();
      // Pair buttons sit in a horizontal scroller because loadPairs gives each one a fixed 164dp
      // width.
      HorizontalScrollView pairScroll =
          new HorizontalScrollView(getActivity());
      pairScroll.setHorizontalScrollBarEnabled(false);
      pairScroll.addView(pairs, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.MATCH_PARENT));
      ui.add(body, pairScroll, 48);
      latest = ui.text(
          "兑换市场暂未开放",
          20, Ui.INK, true);
      latest.setTypeface(Typeface.MONOSPACE);
      ui.gap(body, 12);
      ui.add(body, latest, 44);
      ui.add(body, ui.button(
          "查看历史成交图", false, () -> toggleChart()), 40);
      // Stays hidden and empty until toggleChart shows it. selectPair and onPause empty it again.
      chartBox = ui.col();
      ui.add(body, chartBox, ViewGroup.LayoutParams.WRAP_CONTENT);
      chartBox.setVisibility(View.GONE);
      // The left column, named depth, actually holds the side toggle and order form at weight 1.1.
      // book holds the price levels at weight 1, with a 14dp left margin.
      LinearLayout market = ui.row();
      LinearLayout depth = ui.col();
      book = ui.col();
      market.addView(depth, new LinearLayout.LayoutParams(
          0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.1f));
      LinearLayout.LayoutParams bookParams =
          new LinearLayout.LayoutParams(
              0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
      bookParams.leftMargin = ui.d(14);
      market.addView(book, bookParams);

      LinearLayout sides = ui.row();
      buy = ui.button(
          "买入", true,
          () -> setSide(TradeContract.Side.BUY));
      sell = ui.button(
          "卖出", false,
          () -> setSide(TradeContract.Side.SELL));
      sides.addView(buy, new LinearLayout.LayoutParams(
          0, ui.d(44), 1));
      sides.addView(sell, new LinearLayout.LayoutParams(
          0, ui.d(44), 1));
      ui.add(depth, sides, 44);
      ui.gap(depth, 10);
      ui.add(depth, ui.text(
          "限价委托",
          14, Ui.INK, true), 32);
      price = input(depth, "价格");
      amount = input(depth, "数量");
      LinearLayout percent = ui.row();
      // Each button captures its own percentage (25, 50, 75 or 100), which percentage() passes to
      // TradeSizing together with the current price text.
      for (int value : new int[] {25, 50, 75, 100}) {
        Button item = ui.button(value + "%", false,
            () -> percentage(value));
        item.setTextSize(10);
        item.setPadding(0, 0, 0, 0);
        percent.addView(item, new LinearLayout.LayoutParams(
            0, ui.d(38), 1));
      }
      ui.add(depth, percent, 38);
      balance = ui.text(
          "可用余额 —",
          12, Ui.MUTED, false);
      ui.add(depth, balance,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      ui.gap(depth, 12);
      submit = ui.button(
          "核对委托", true, this::confirm);
      ui.add(depth, submit, 48);
      // Starts disabled. Only updateSubmit turns it on, after a successful market read.
      submit.setEnabled(false);
      ui.add(body, market,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      // When new orders are closed, the whole market and form row is hidden. History, pending
      // queries and cancellation checks stay reachable below it.
      market.setVisibility(
          TradeReleasePolicy.newOrdersOpen()
              ? View.VISIBLE
              : View.GONE);
      ui.gap(body, 14);
      rules = ui.text(
          "", 12, Ui.MUTED, false);
      ui.add(body, rules,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      // Calls refresh() with detached false, so besides the market it also reloads the first page
      // of the current tab.
      ui.add(body, ui.button(
          "刷新本人历史记录", false, this::refresh),
          44);
      // showPending shows this only when a submission or cancellation is unresolved.
      uncertain = ui.button(
          "查询未确认原单", false,
          this::choosePending);
      ui.add(body, uncertain, 44);
      uncertain.setVisibility(View.GONE);
      LinearLayout ledgerTabs = ui.row();
      // Each label is mapped to its tab key by comparing label text, and the mapping lines up with
      // the initial_tab keys.
      for (String label : new String[] {
          "当前委托", "历史委托", "成交记录"}) {
        ledgerTabs.addView(
            ui.button(label, false, () -> selectTab(
                label.equals("当前委托") ? "open"
                    : label.equals("历史委托")
                    ? "history" : "trades")),
            new LinearLayout.LayoutParams(
                0, ui.d(44), 1));
      }
      ui.gap(body, 12);
      ui.add(body, ledgerTabs, 44);
      records = ui.col();
      ui.add(body, records,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      next = ui.button(
          "读取更多", false,
          () -> loadRecords(false));
      ui.add(body, next, 44);
      next.setVisibility(View.GONE);
      // The transport comes only from a host activity that implements Provider. Otherwise
      // transport stays null and owner is null.
      if (getActivity() instanceof Provider) {
        transport = ((Provider) getActivity())
            .tradeTransport();
      }
      owner = transport == null ? null
          : transport.owner();
      // With no owner, nothing is read. onResume also checks owner before reading, so the page
      // stays inert.
      if (owner == null) {
        status.setText("交易服务尚未完成接入，请返回后重试。");
        return ledgerScroll();
      }
      journalReady = false;
      // Only journal entries whose owner matches are restored. If reading the journal throws,
      // journalReady stays false, which keeps submit disabled and leaves the earlier records
      // untouched.
      try {
        for (TradeContract.Intent restored : transport.pending()) {
          if (owner.equals(restored.owner)) {
            pending.add(TradeSubmission.restore(restored));
          }
        }
        pendingCancels.addAll(
            transport.pendingCancellations());
        journalReady = true;
      } catch (Exception exception) {
        status.setText(
            "本机原委托未能安全读取，提交暂不可用，"
                + "未覆盖旧记录。");
      }
      // Runs before loadPairs so the pending-request button and submit state reflect restored
      // entries straight away.
      showPending();
      loadPairs();
      return ledgerScroll();
    }

    /**
     * Numeric, decimal, single-line field whose hint doubles as its accessibility label.
     * selectPair later rewrites both to name the asset.
     */
    private EditText input(
        LinearLayout parent, String hint) {
      EditText edit = new EditText(
          RightsPalette.context(getActivity()));
      edit.setTextSize(16);
      edit.setSingleLine(true);
      edit.setInputType(InputType.TYPE_CLASS_NUMBER
          | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      edit.setHint(hint);
      edit.setContentDescription(hint);
      edit.setTextColor(Ui.INK);
      edit.setTypeface(Typeface.MONOSPACE);
      ui.add(parent, edit, 52);
      return edit;
    }

    /**
     * A callback may act only if the page is interactive and attached, its token equals the
     * current generation, and the transport still reports the same owner. owner is non-null here
     * because reads are only issued after onCreateView found one.
     */
    private boolean current(int token) {
      return interactive
          && isAdded()
          && token == generation
          && transport != null
          && owner.equals(transport.owner());
    }

    /**
     * Turns alternating key and value arguments into an ordered map. For example,
     * fields("pair_id", "7") gives {pair_id=7}. An odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, String> fields(String... values) {
      Map<String, String> result = new LinkedHashMap<>();
      for (int index = 0; index < values.length; index += 2) {
        result.put(values[index], values[index + 1]);
      }
      return result;
    }

    private void loadPairs() {
      // Captured so a pair list that arrives after a pause or pair change is ignored.
      int token = generation;
      transport.read(
          "trade_pairs",
          Collections.emptyMap(),
          (data, error) -> {
            if (!current(token)) return;
            try {
              envelope(data);
              JSONArray values = data.getJSONArray("items");
              // More than 8 pairs, or two with the same id, makes the whole reply fail.
              if (values.length() > 8) {
                throw new JSONException("pairs");
              }
              registry.clear();
              for (int index = 0; index < values.length(); index++) {
                TradeContract.Pair parsed =
                    parsePair(values.getJSONObject(index));
                if (registry.put(parsed.id, parsed) != null) {
                  throw new JSONException("duplicate pair");
                }
              }
              pairs.removeAllViews();
              for (TradeContract.Pair item : registry.values()) {
                Button button = ui.button(
                    AssetPages.name(item.base) + " / "
                        + AssetPages.name(item.quote),
                    false, () -> selectPair(item));
                button.setTextSize(12);
                pairs.addView(button, new LinearLayout.LayoutParams(
                    ui.d(164), ui.d(48)));
              }
              // An empty registry stops here, leaving no selection and submit disabled.
              if (registry.isEmpty()) {
                status.setText("没有查到已登记交易对。");
                return;
              }
              // An initial_pair_id argument must name a registered pair. If it does not, nothing
              // is selected and the user must choose a pair.
              String requested = getArguments() == null
                  ? ""
                  : getArguments().getString("initial_pair_id", "");
              if (!requested.isEmpty()) {
                TradeContract.Pair selected = null;
                for (TradeContract.Pair item : registry.values()) {
                  if (item.id.equals(requested)) selected = item;
                }
                if (selected == null) {
                  status.setText("原入口指定的交易对当前未登记，请重新选择核对。");
                  return;
                }
                selectPair(selected);
              } else {
                // The first entry of the LinkedHashMap is the first pair in server order.
                selectPair(registry.values().iterator().next());
              }
            } catch (Exception exception) {
              // A non-empty transport error is shown as it is. Otherwise a generic check-failed
              // message is shown.
              status.setText(error == null || error.isEmpty()
                  ? "交易对数据未通过核对，请重新读取。"
                  : error);
            }
          });
    }

    /**
     * Accepts only a JSON string and rejects numbers. This keeps decimals and ids as exact text:
     * "0.10" is returned unchanged, while a numeric 0.1 throws. JSONObject.get also throws when
     * the key is missing.
     */
    private static String raw(JSONObject object, String key)
        throws JSONException {
      Object value = object.get(key);
      if (value instanceof String) return (String) value;
      throw new JSONException(
          "Exact decimal/id string required");
    }

    /**
     * Accepts only a real JSON boolean. A string "true" or a number throws.
     */
    private static boolean bool(JSONObject object, String key)
        throws JSONException {
      Object value = object.get(key);
      if (value instanceof Boolean) return (Boolean) value;
      throw new JSONException("boolean required");
    }

    /**
     * Every pair field must be a string except active, which must be a boolean. Amount limits stay
     * as unparsed text.
     */
    private TradeContract.Pair parsePair(JSONObject object)
        throws JSONException {
      return new TradeContract.Pair(
          raw(object, "id"),
          raw(object, "base_code"),
          raw(object, "quote_code"),
          raw(object, "min_amount"),
          raw(object, "max_amount"),
          bool(object, "active"));
    }

    /**
     * A reply counts as bound only if it is non-null, carries the expected schema, names the same
     * owner uid and is marked read_only. After that, server_time, maintenance and
     * maintenance_policy_verified must be present with the right types, though their values are
     * not used here.
     */
    private void envelope(JSONObject data)
        throws JSONException {
      if (data == null
          || !"miretia-native-trade-read-v1".equals(
              raw(data, "schema"))
          || !owner.uid.equals(raw(data, "owner_uid"))
          || !bool(data, "read_only")) {
        throw new JSONException("Unbound trade response");
      }
      raw(data, "server_time");
      bool(data, "maintenance");
      bool(data, "maintenance_policy_verified");
    }

    private void selectPair(TradeContract.Pair selected) {
      // Ignored while busy so a write in flight keeps the pair it was issued for.
      if (selected == null || busy) return;
      pair = selected;
      // Bumping both counters drops any market, chart or history reply still pending for the
      // previous pair.
      generation++;
      recordGeneration++;
      historyLoading = false;
      cursor = null;
      access = null;
      price.setText("");
      amount.setText("");
      // Amount is entered in the base asset and price in the quote asset.
      amount.setHint(
          "数量（" + AssetPages.name(pair.base) + "）");
      price.setHint(
          "价格（" + AssetPages.name(pair.quote) + "）");
      price.setContentDescription(price.getHint());
      amount.setContentDescription(amount.getHint());
      latest.setText(TradeReleasePolicy.newOrdersOpen()
          ? "— " + AssetPages.name(pair.quote) + "/"
              + AssetPages.name(pair.base)
          : "兑换市场暂未开放");
      book.removeAllViews();
      records.removeAllViews();
      balance.setText("可用余额 —");
      submit.setEnabled(false);
      chartVisible = false;
      chartBox.removeAllViews();
      chartBox.setVisibility(View.GONE);
      // Both budgets are scoped to this owner and the new pair id before the first market read for
      // it.
      chartBudget.scope(owner, pair.id, true);
      budget.scope(owner, pair.id, true);
      refresh();
    }

    private void refresh() {
      refresh(false);
    }

    /**
     * detached is true only for the periodic refresh. It then skips reloading the tab and hides
     * the too-soon message.
     */
    private void refresh(boolean detached) {
      // Replies are ignored once the transport reports another owner. With no pair selected, the
      // pair list is read again instead.
      if (transport == null
          || owner == null
          || !owner.equals(transport.owner())) return;
      if (pair == null) {
        loadPairs();
        return;
      }
      if (busy) return;
      // Closed market: access is cleared and the book and balance are emptied, so submit stays
      // off. History can still be read.
      if (!TradeReleasePolicy.newOrdersOpen()) {
        access = null;
        book.removeAllViews();
        balance.setText("");
        rules.setText(
            "历史委托与成交保留原记录；原撤单及未确认编号按原权限核对。");
        latest.setText("兑换市场暂未开放");
        status.setText(
            "兑换市场暂未开放，可查看历史委托、成交及原编号结果");
        updateSubmit();
        if (!detached) selectTab(tab);
        return;
      }
      // A negative claim means the market budget refused this read, for example because one is
      // still running or the last one was too recent.
      long claim = budget.begin(
          SystemClock.elapsedRealtime());
      if (claim < 0) {
        if (!detached) {
          status.setText("正在读取或刷新间隔过短，请稍后再试。");
        }
        return;
      }
      // The token and pair id are captured so the reply is checked against the state at request
      // time, not at arrival.
      int token = generation;
      String selectedId = pair.id;
      status.setText("正在读取真实盘口与本人余额…");
      transport.read(
          "trade_market",
          fields("pair_id", selectedId),
          (data, error) -> {
            if (!budget.finish(claim, owner, selectedId)
                || !current(token)) return;
            try {
              envelope(data);
              TradeContract.Pair updated =
                  parsePair(data.getJSONObject("pair"));
              // The returned pair must keep the same id, base and quote. Limits and the active
              // flag may change, and they replace the stored pair.
              if (!updated.id.equals(selectedId)
                  || !updated.base.equals(pair.base)
                  || !updated.quote.equals(pair.quote)) {
                throw new JSONException("pair");
              }
              pair = updated;
              JSONObject wallet =
                  data.getJSONObject("wallet");
              JSONObject access =
                  data.getJSONObject("access");
              JSONObject depth =
                  data.getJSONObject("depth");
              JSONObject baseWallet =
                  wallet.getJSONObject("base");
              JSONObject quoteWallet =
                  wallet.getJSONObject("quote");
              // Both available balances must be non-null. Otherwise access stays null and the
              // status explains that orders cannot be submitted.
              boolean walletComplete =
                  !baseWallet.isNull("available")
                      && !quoteWallet.isNull("available");
              // Live trading needs a verified maintenance policy, no maintenance, real-name
              // verification and an active pair. can_buy and can_sell are ANDed with that result,
              // so the server cannot enable a side on its own.
              boolean liveAllowed =
                  bool(data, "maintenance_policy_verified")
                      && !bool(data, "maintenance")
                      && bool(data, "realname_verified")
                      && pair.active;
              // Stamped with elapsedRealtime. validate() and TradeSizing.percentage later receive
              // the current time and 15,000 ms alongside this snapshot.
              TradeContract.Access permitted =
                  walletComplete
                      ? new TradeContract.Access(
                          owner, pair,
                          raw(baseWallet, "available"),
                          raw(quoteWallet, "available"),
                          liveAllowed
                              && bool(access, "can_buy"),
                          liveAllowed
                              && bool(access, "can_sell"),
                          SystemClock.elapsedRealtime())
                      : null;
              this.access = permitted;
              book.removeAllViews();
              // The book column is built as a header, up to five asks with a 10dp gap after them,
              // then up to five bids. The latest-price line is a separate view above.
              ui.add(book, ui.text(
                  "价格 / 数量（"
                      + AssetPages.name(pair.base) + "）",
                  11, Ui.MUTED, false),
                  30);
              renderLevels(
                  depth.getJSONArray("asks"),
                  Color.rgb(207, 60, 73), true);
              JSONObject latestTrade =
                  data.optJSONObject("latest_trade");
              latest.setText(latestTrade == null
                  ? "暂无成交"
                  : DisplayNumbers.plain(
                      exact(latestTrade, "price"))
                      + " "
                      + AssetPages.name(pair.quote)
                      + "/"
                      + AssetPages.name(pair.base));
              renderLevels(
                  depth.getJSONArray("bids"),
                  Color.rgb(0, 145, 111), false);
              // A buy is paid in the quote asset, so the quote balance is shown. A sell shows the
              // base balance.
              balance.setText(
                  "可用 "
                      + (side == TradeContract.Side.BUY
                      ? known(quoteWallet, "available")
                      : known(baseWallet, "available"))
                      + " "
                      + AssetPages.name(side
                      == TradeContract.Side.BUY
                      ? pair.quote
                      : pair.base));
              // The fee note about up to 0.5% applies only when the quote code is TOKEN and the
              // base is UB or HONG. Other pairs get a general note.
              rules.setText(
                  "限价：小于1最多两位，其余最多一位；"
                      + "数量最多一位。\n"
                      + (("TOKEN".equals(pair.quote)
                      && ("UB".equals(pair.base)
                      || "HONG".equals(pair.base)))
                      ? "卖出成交额最高0.5%通用卡手续费，"
                          + "按实际对手与成交规则核对。"
                      : "该交易对按原撮合规则核对费用。"));
              // Status precedence: the maintenance message first, then an inactive pair, then an
              // incomplete wallet. Otherwise the status is cleared.
              status.setText(
                  bool(data, "maintenance")
                      ? raw(data, "maintenance_message")
                      : !pair.active
                      ? "此交易对原状态尚未开放"
                      : !walletComplete
                      ? "余额缺少可核记录，"
                          + "暂不能提交委托"
                      : "");
              // A complete reply resets the backoff, so the next periodic refresh waits 5 s.
              refreshFailures = 0;
              updateSubmit();
              if (!detached) selectTab(tab);
            } catch (Exception exception) {
              // Any parse or type failure raises the backoff, withdraws access and disables
              // submit. Missing values are never shown as zero.
              refreshFailures++;
              this.access = null;
              submit.setEnabled(false);
              status.setText(
                  error == null || error.isEmpty()
                      ? "行情返回不完整，未替换为零，"
                          + "请刷新核对。"
                      : error);
            }
          });
    }

    /**
     * TradeSizing works out the amount from the snapshot, current owner, side, price text and
     * percentage. Its exception message is shown when sizing fails, for example without a price.
     */
    private void percentage(int value) {
      if (!interactive || busy || access == null) return;
      try {
        amount.setText(TradeSizing.percentage(
            access, transport.owner(), side,
            price.getText().toString(), value,
            SystemClock.elapsedRealtime(),
            15_000L));
      } catch (Exception exception) {
        status.setText(
            exception.getMessage() == null
                ? "请先核对可用余额和价格。"
                : exception.getMessage());
      }
    }

    /**
     * Hiding the chart does not cancel a read already running. Showing it starts a new read only
     * if chartBudget grants a claim.
     */
    private void toggleChart() {
      if (pair == null) return;
      chartVisible = !chartVisible;
      chartBox.setVisibility(chartVisible
          ? View.VISIBLE : View.GONE);
      if (!chartVisible) return;
      long claim = chartBudget.begin(
          SystemClock.elapsedRealtime());
      if (claim < 0) {
        // When refused, the notice is added only to an empty box, so a chart drawn earlier stays
        // visible.
        if (chartBox.getChildCount() == 0) {
          ui.add(chartBox, ui.text(
              "图表请求正在处理或间隔过短，请稍后重试。",
              12, Ui.MUTED, false),
              48);
        }
        return;
      }
      int token = generation;
      String selectedId = pair.id;
      chartBox.removeAllViews();
      ui.add(chartBox, ui.text(
          "读取最近最多300条原成交记录…",
          12, Ui.MUTED, false), 32);
      transport.read(
          "trade_chart",
          fields("pair_id", selectedId),
          (data, error) -> {
            if (!chartBudget.finish(claim, owner, selectedId)
                || !current(token)) return;
            chartBox.removeAllViews();
            try {
              envelope(data);
              // The chart must be for the same pair, cover the latest 300 completed records and
              // report no filled-in points. Anything else rejects the whole chart.
              if (!selectedId.equals(raw(
                      data.getJSONObject("pair"), "id"))
                  || !"latest_300_completed_records"
                      .equals(raw(data, "scope"))
                  || bool(data, "missing_points_filled")) {
                throw new JSONException("chart scope");
              }
              JSONArray values =
                  data.getJSONArray("points");
              // More than 300 points is rejected rather than trimmed.
              if (values.length() > 300) {
                throw new JSONException("chart capacity");
              }
              List<TradeChartSeries.Point> points =
                  new ArrayList<>();
              for (int index = 0;
                   index < values.length();
                   index++) {
                JSONObject point =
                    values.getJSONObject(index);
                points.add(new TradeChartSeries.Point(
                    raw(point, "id"),
                    raw(point, "unix_seconds"),
                    raw(point, "price")));
              }
              TradeHistoryChart chart =
                  new TradeHistoryChart(getActivity());
              chart.setSeries(
                  new TradeChartSeries(points));
              ui.add(chartBox, chart, 210);
              ui.add(chartBox, ui.text(
                  "最近最多300条成交记录 · "
                      + "按原成交时间绘制 · 非完整历史K线",
                  11, Ui.MUTED, false),
                  40);
            } catch (Exception exception) {
              ui.add(chartBox, ui.text(
                  error == null || error.isEmpty()
                      ? "原成交图暂未能完整读取，请重试。"
                      : error,
                  12, Ui.MUTED, false),
                  48);
            }
          });
    }

    /**
     * Parses the exact string through TradeContract.decimal and normalizes it. For example,
     * "1.500" becomes "1.5", and "100" stays "100" because toPlainString expands the 1E+2 produced
     * by stripTrailingZeros.
     */
    private static String exact(
        JSONObject object, String key)
        throws JSONException {
      return TradeContract.decimal(raw(object, key))
          .stripTrailingZeros().toPlainString();
    }

    /**
     * A JSON null is shown as a dash, so an unknown balance is never shown as zero.
     */
    private static String known(
        JSONObject object, String key)
        throws JSONException {
      return object.isNull(key)
          ? "—"
          : DisplayNumbers.plain(exact(object, key));
    }

    /**
     * At most five levels per side are accepted. Tapping a row copies that level's exact price
     * into the price field.
     */
    private void renderLevels(
        JSONArray values,
        int color,
        boolean gap)
        throws JSONException {
      if (values.length() > 5) {
        throw new JSONException("depth capacity");
      }
      for (int index = 0; index < values.length();
           index++) {
        JSONObject level =
            values.getJSONObject(index);
        String levelPrice = exact(level, "price");
        String quantity =
            exact(level, "quantity");
        LinearLayout row = ui.row();
        TextView left = ui.text(
            DisplayNumbers.plain(levelPrice),
            12, color, false);
        TextView right = ui.text(
            DisplayNumbers.plain(quantity),
            12, Ui.INK, false);
        left.setTypeface(Typeface.MONOSPACE);
        right.setTypeface(Typeface.MONOSPACE);
        right.setGravity(Gravity.END);
        row.addView(left, new LinearLayout.LayoutParams(
            0, ui.d(29), 1));
        row.addView(right, new LinearLayout.LayoutParams(
            0, ui.d(29), 1));
        row.setOnClickListener(
            view -> price.setText(levelPrice));
        ui.add(book, row, 29);
      }
      if (gap) ui.gap(book, 10);
    }

    private void setSide(TradeContract.Side selected) {
      // Ignored while busy. access is cleared because the shown balance and the permission that
      // applies depend on side, and the refresh rebuilds both.
      if (busy) return;
      side = selected;
      access = null;
      balance.setText("可用余额 —");
      submit.setEnabled(false);
      buy.setText(selected == TradeContract.Side.BUY
          ? "买入 ✓" : "买入");
      sell.setText(selected == TradeContract.Side.SELL
          ? "卖出 ✓" : "卖出");
      refresh();
    }

    /**
     * The label names the side and base asset. Enabling needs an open market, an interactive page,
     * writable transport, a loaded journal, no write in flight, nothing unresolved, and a snapshot
     * allowing the chosen side.
     */
    private void updateSubmit() {
      submit.setText(
          (side == TradeContract.Side.BUY
              ? "买入 " : "卖出 ")
              + (pair == null ? "" : AssetPages.name(pair.base)));
      submit.setEnabled(TradeReleasePolicy.newOrdersOpen()
          && interactive
          && transport != null
          && transport.writesAvailable()
          && journalReady
          && !busy
          && pending.isEmpty()
          && pendingCancels.isEmpty()
          && access != null
          && (side == TradeContract.Side.BUY
              ? access.canBuy : access.canSell));
    }

    private void confirm() {
      if (!TradeReleasePolicy.newOrdersOpen()) {
        status.setText(
            "兑换市场暂未开放，可查看历史委托、成交及原编号结果");
        return;
      }
      // Same gate as updateSubmit, checked again because the button state can be behind these
      // fields.
      if (!interactive
          || transport == null
          || !transport.writesAvailable()
          || access == null
          || pair == null
          || busy
          || !pending.isEmpty()
          || !pendingCancels.isEmpty()) return;
      try {
        // Each order gets a fresh request id, "v31-" followed by a random UUID. Price and amount
        // are parsed from the raw field text inside the Intent constructor.
        TradeContract.Intent intent = new TradeContract.Intent(
            owner, pair, side,
            "v31-" + UUID.randomUUID(),
            price.getText().toString(),
            amount.getText().toString());
        // Validation is against the snapshot and the transport's current owner. A failure message
        // from here or from the constructor is shown as status.
        access.validate(
            intent, transport.owner(),
            SystemClock.elapsedRealtime(),
            15_000L);
        // Captured so confirming after a pause or pair change does nothing.
        int token = generation;
        confirmExplicit(
            "核对委托",
            AssetPages.name(pair.base)
                + "/" + AssetPages.name(pair.quote)
                + "\n"
                + (side == TradeContract.Side.BUY
                ? "买入" : "卖出")
                + " · 限价\n价格："
                + intent.price.toPlainString()
                + " " + AssetPages.name(pair.quote)
                + "/" + AssetPages.name(pair.base)
                + "\n数量："
                + intent.amount.toPlainString()
                + " " + AssetPages.name(pair.base)
                + "\n委托金额："
                + intent.quoteAmount.toPlainString()
                + " " + AssetPages.name(pair.quote)
                + "\n手续费依实际成交原规则核对，"
                + "委托提交不代表成交。"
                + (intent.price.signum() == 0
                ? "\n注意：本次价格为0，"
                    + "请确认确实按此价格委托。"
                : ""),
            token,
            () -> send(intent));
      } catch (Exception exception) {
        status.setText(
            exception.getMessage() == null
                ? "请重新核对委托内容。"
                : exception.getMessage());
      }
    }

    private void send(TradeContract.Intent intent) {
      // Re-checked because the market may close while the confirmation dialog is open.
      if (!TradeReleasePolicy.newOrdersOpen()) {
        status.setText(
            "兑换市场暂未开放，可查看历史委托、成交及原编号结果");
        return;
      }
      TradeSubmission submission =
          new TradeSubmission(intent);
      try {
        // Validated again at confirm time because time has passed since the dialog opened.
        access.validate(
            intent, transport.owner(),
            SystemClock.elapsedRealtime(),
            15_000L);
        // The submission is journaled through transport.remember before it joins pending or is
        // sent. A crash after this point leaves a record that onCreateView or onResume restores.
        submission.persist(
            transport::remember);
        pending.add(submission);
        submission.beginSend(
            transport.owner(), access,
            SystemClock.elapsedRealtime(),
            15_000L);
        // busy holds off every other write until the submit reply arrives. A reply dropped as not
        // current leaves busy to be cleared by onPause.
        busy = true;
        showPending();
        status.setText("正在提交原委托，请勿重复操作…");
        int token = generation;
        transport.submit(
            intent, (data, error) -> {
              if (!current(token)) return;
              busy = false;
              resolve(submission, data, error);
            });
      } catch (Exception exception) {
        busy = false;
        // A submission that reached pending but is still PERSISTED is replaced by a restored copy
        // of the same intent, like a journal entry. Any other failure is marked as result not
        // proven. Either way it stays blocking until queried.
        if (pending.contains(submission)
            && submission.state()
              == TradeSubmission.State.PERSISTED) {
          pending.remove(submission);
          pending.add(TradeSubmission.restore(intent));
        } else {
          submission.resultNotProven();
        }
        showPending();
        status.setText(
            "委托未确认，请先核对本机原请求与账户状态。");
      }
    }

    private void resolve(
        TradeSubmission submission,
        JSONObject data,
        String error) {
      try {
        // Two reply shapes are handled. A retired-command receipt closes the request id
        // permanently. Otherwise the reply must carry the original order.
        if (data != null
            && "miretia-original-trade-command-retired-v1"
                .equals(data.opt("schema"))) {
          // The retired receipt is checked against the owner, request id, the "submit" kind and
          // the legacy request hash before the submission is marked retired and dropped from
          // pending.
          TradeCancelQuote.retired(
              data, owner,
              submission.intent().requestId,
              "submit",
              submission.intent()
                  .legacyRequestHash());
          submission.retired(
              transport.owner(),
              submission.intent().requestId,
              submission.intent()
                  .legacyRequestHash());
          pending.remove(submission);
          showPending();
          status.setText(
              "此原委托编号已永久关闭；"
                  + "可重新核对行情后另行委托。");
          return;
        }
        JSONObject order = data == null
            ? null
            : data.optJSONObject("order");
        if (order == null) {
          throw new JSONException(
              "No original receipt");
        }
        // The order type must be exactly "buy" or "sell"; anything else leaves the submission
        // unresolved.
        String originalSide =
            raw(order, "type");
        TradeContract.Side resolvedSide;
        if (originalSide.equals("buy")) {
          resolvedSide = TradeContract.Side.BUY;
        } else if (originalSide.equals("sell")) {
          resolvedSide = TradeContract.Side.SELL;
        } else {
          throw new JSONException("side");
        }
        // Except for client_request_id and client_request_hash, which go through raw, these fields
        // go through String.valueOf and so may be JSON numbers. A null buy_quote_budget is passed
        // as "0". The submission checks them against its own intent in identify.
        submission.identify(
            transport.owner(),
            raw(order, "client_request_id"),
            String.valueOf(order.get("pair_id")),
            resolvedSide,
            String.valueOf(order.get("price")),
            String.valueOf(order.get("amount")),
            order.isNull("buy_quote_budget")
                ? "0"
                : String.valueOf(order.get(
                    "buy_quote_budget")),
            String.valueOf(order.get("id")),
            raw(order, "client_request_hash"));
        // Archived by request intent and server order id only after identify succeeds.
        transport.archiveIdentified(
            submission.intent(),
            submission.orderId());
        pending.remove(submission);
        // 成功提交后不复用缓存的可用额；下一笔必须先读实时余额。
        status.setText(
            "已核对原委托 #"
                + submission.orderId()
                + "；成交及资金释放请以原单"
                + "和余额回读为准。");
        access = null;
        updateSubmit();
        showPending();
        // Refreshes so the next order starts from a newly read balance instead of the pre-submit
        // snapshot.
        refresh();
      } catch (Exception exception) {
        // Any failure, including a null reply, leaves the submission pending and marked as result
        // not proven, so new orders stay blocked until a query resolves it.
        submission.resultNotProven();
        showPending();
        status.setText(
            error == null || error.isEmpty()
                ? "结果尚未确认。请查询原请求，不重复下单。"
                : error + "；请核对原请求结果。");
      }
    }

    /**
     * The count covers both lists. For example, one pending submission and two pending cancels
     * shows 3. updateSubmit is always called afterwards because either list can block submission.
     */
    private void showPending() {
      uncertain.setVisibility(
          pending.isEmpty() && pendingCancels.isEmpty()
              ? View.GONE
              : View.VISIBLE);
      uncertain.setText(
          "查询未确认原单（"
              + (pending.size()
              + pendingCancels.size())
              + "）");
      updateSubmit();
    }

    private void choosePending() {
      if (!interactive || busy) return;
      // Submissions are listed first, numbered from 1, then cancellations by order id. The click
      // index is split against pending.size() to find which list it came from.
      List<String> labels = new ArrayList<>();
      for (int index = 0;
           index < pending.size();
           index++) {
        labels.add("委托原请求 " + (index + 1));
      }
      for (String cancel : pendingCancels) {
        labels.add("撤单 #" + cancel);
      }
      if (labels.isEmpty()) return;
      dialog = RightsPalette.dialog(getActivity())
          .setTitle("核对原请求")
          .setItems(
              labels.toArray(new String[0]),
              (ignored, index) -> {
                if (!interactive
                    || !owner.equals(transport.owner())) return;
                // The permanent-close option exists only when the transport reports recovery
                // available, so action 1 is reachable only then.
                if (index < pending.size()) {
                  TradeSubmission selected =
                      pending.get(index);
                  int token = generation;
                  dialog = RightsPalette.dialog(getActivity())
                      .setTitle("原委托编号")
                      .setItems(
                          transport.recoveryAvailable()
                              ? new String[] {
                                  "查询原回执",
                                  "永久关闭此编号"}
                              : new String[] {
                                  "查询原回执"},
                          (ignoredAction, action) -> {
                            if (!current(token)) return;
                            if (action == 0) {
                              pendingChoice(selected);
                            } else {
                              retireRequest(selected);
                            }
                          })
                      .show();
                } else {
                  String selectedId =
                      pendingCancels.get(
                          index - pending.size());
                  int token = generation;
                  dialog = RightsPalette.dialog(getActivity())
                      .setTitle("原撤单编号")
                      .setItems(
                          transport.recoveryAvailable()
                              ? new String[] {
                                  "查询原回执",
                                  "永久关闭此编号"}
                              : new String[] {
                                  "查询原回执"},
                          (ignoredAction, action) -> {
                            if (!current(token)) return;
                            if (action == 0) {
                              queryCancel(selectedId);
                            } else {
                              retireCancel(selectedId);
                            }
                          })
                      .show();
                }
              })
          .show();
    }

    /**
     * If the transport proves the intent was never sent, the user may drop it locally. If that
     * check throws, the code falls through to a server query.
     */
    private void pendingChoice(
        TradeSubmission selected) {
      int token = generation;
      try {
        if (transport.neverDispatched(
            selected.intent())) {
          dialog = RightsPalette.dialog(getActivity())
              .setTitle("此原请求尚未发送")
              .setMessage(
                  "本机已核实没有取得发送栅栏。"
                      + "可安全放弃，不会撤销"
                      + "或改变任何服务端订单。")
              .setNegativeButton("保留", null)
              .setPositiveButton(
                  "放弃未发送委托",
                  (ignored, which) -> {
                    // Abandoning is re-checked against the token when clicked. If the transport
                    // refuses because the state changed, the entry stays pending.
                    if (!interactive
                        || !current(token)) return;
                    try {
                      transport
                          .abandonNeverDispatched(
                              selected.intent());
                      pending.remove(selected);
                      showPending();
                      status.setText(
                          "已放弃本机未发送委托；"
                              + "原编号保留且不可再用。");
                    } catch (Exception ignoredError) {
                      status.setText(
                          "原请求状态已变化，未放弃；"
                              + "请查询原请求。");
                    }
                  })
              .show();
          return;
        }
      } catch (Exception ignoredError) {
        status.setText(
            "本机发送状态未能安全核实，"
                + "只能继续查询原请求。");
      }
      // This local shadows the field; it is the token this query reply is matched against.
      int generation = this.generation;
      busy = true;
      showPending();
      transport.queryOriginal(
          selected.intent(),
          (data, error) -> {
            if (!current(generation)) return;
            busy = false;
            resolve(selected, data, error);
          });
    }

    /**
     * The cancel journal is read again instead of removing the id, because only the transport
     * knows whether the query settled it. access is cleared since released funds change balances.
     */
    private void queryCancel(String cancel) {
      int token = generation;
      busy = true;
      showPending();
      transport.queryCancellation(
          cancel, (data, error) -> {
            if (!current(token)) return;
            busy = false;
            try {
              pendingCancels.clear();
              pendingCancels.addAll(
                  transport.pendingCancellations());
            } catch (Exception ignored) {
              // A failed journal read turns submission off until a later read succeeds.
              journalReady = false;
            }
            access = null;
            showPending();
            status.setText(
                error == null || error.isEmpty()
                    ? "已回读原委托状态，实际资产"
                        + "释放仍以余额回读为准。"
                    : error);
            selectTab(tab);
          });
    }

    /**
     * Resets paging and the cursor and bumps recordGeneration, which drops any page still in
     * flight. It then clears rendered ids and rows and loads the first page of the chosen tab.
     */
    private void selectTab(String selected) {
      if (ledgerPaging != null) {
        ledgerPaging.reset();
      }
      tab = selected;
      cursor = null;
      historyLoading = false;
      recordGeneration++;
      recordIds.clear();
      records.removeAllViews();
      loadRecords(true);
    }

    private void loadRecords(boolean replace) {
      // Skips when no pair is selected, when a page is already loading, or when the owner has
      // changed.
      if (pair == null
          || historyLoading
          || !owner.equals(transport.owner())) return;
      historyLoading = true;
      int token = generation;
      int recordToken = recordGeneration;
      // Request fields, including the cursor when set, come from TradeReleasePolicy for the pair
      // and tab.
      Map<String, String> request =
          TradeReleasePolicy.historyFields(
              pair.id, tab, cursor);
      String selectedId = pair.id;
      transport.read(
          tab.equals("trades")
              ? "own_trade_transactions"
              : "own_trade_orders",
          request, (data, error) -> {
            if (!current(token)
                || recordToken != recordGeneration) return;
            // Cleared only for a current reply. selectTab, selectPair and onPause clear it
            // themselves when they invalidate the token.
            historyLoading = false;
            try {
              envelope(data);
              if (!selectedId.equals(raw(
                  data.getJSONObject("pair"), "id"))) {
                throw new JSONException("pair");
              }
              JSONArray values =
                  data.getJSONArray("items");
              // More than 30 items is rejected outright.
              if (values.length() > 30) {
                throw new JSONException("page");
              }
              // The whole page is validated before any row is drawn, so a bad page renders nothing
              // and leaves the cursor where it was.
              Set<String> cycle = new HashSet<>();
              String previous = cursor;
              for (int index = 0;
                   index < values.length();
                   index++) {
                JSONObject item =
                    values.getJSONObject(index);
                String id = raw(item, "id");
                // Ids must be valid, unseen in this tab, unique within the page and strictly
                // descending as integers from the cursor. With cursor "120", the ids 119, 115, 110
                // pass, while 121 or a repeated 119 rejects the page.
                if (!TradeContract.validId(id)
                    || recordIds.contains(id)
                    || !cycle.add(id)
                    || previous != null
                    && new BigInteger(id)
                        .compareTo(
                            new BigInteger(previous))
                        >= 0) {
                  throw new JSONException(
                      "duplicate or unordered");
                }
                // Checks that every field renderRecord will read exists with an exact decimal or
                // string type, so rendering cannot fail half way through a page.
                exact(item, "price");
                exact(item, tab.equals("trades")
                    ? "base_amount" : "amount");
                exact(item, tab.equals("trades")
                    ? "quote_amount" : "remaining");
                raw(item, "created_at");
                raw(item, "status");
                raw(item, tab.equals("trades")
                    ? "side" : "type");
                if (!tab.equals("trades")
                    && !item.isNull("buy_quote_budget")) {
                  exact(item, "buy_quote_budget");
                }
                previous = id;
              }
              boolean more =
                  bool(data, "has_more");
              String nextBefore = more
                  ? raw(data, "next_before")
                  : null;
              // When more pages exist, the page must be non-empty and next_before must equal the
              // last item's id. For example, items ending at id 90 need next_before "90".
              if (more
                  && (values.length() == 0
                      || !nextBefore.equals(
                          raw(values.getJSONObject(
                              values.length() - 1),
                              "id")))) {
                throw new JSONException("cursor");
              }
              for (int index = 0;
                   index < values.length();
                   index++) {
                JSONObject item =
                    values.getJSONObject(index);
                recordIds.add(raw(item, "id"));
                renderRecord(
                    item, tab.equals("trades"));
              }
              cursor = nextBefore;
              next.setVisibility(more
                  ? View.VISIBLE : View.GONE);
              // The empty-list note appears only on a first page, not on an empty continuation.
              if (replace && values.length() == 0) {
                ui.add(records, ui.text(
                    "暂无对应原记录",
                    14, Ui.MUTED,
                    false), 48);
              }
            } catch (Exception exception) {
              // On failure, the load-more button is hidden and the cursor stays as it was, so
              // retrying starts from the same point.
              status.setText(
                  error == null || error.isEmpty()
                      ? "委托记录未通过核对，请重新读取。"
                      : error);
              next.setVisibility(View.GONE);
            }
          });
    }

    private View ledgerScroll() {
      ScrollView scroll =
          LedgerPaging.scroll(ui, body);
      // LedgerPaging is allowed to act only while the view is attached and interactive, the owner
      // still matches the transport and no page is loading.
      ledgerPaging = new LedgerPaging(
          scroll, body,
          () -> isAdded()
              && interactive
              && transport != null
              && owner != null
              && owner.equals(transport.owner())
              && !historyLoading);
      return scroll;
    }

    private void renderRecord(
        JSONObject item,
        boolean trade)
        throws JSONException {
      String id = raw(item, "id");
      String sideValue = raw(
          item, trade ? "side" : "type");
      String statusValue = raw(item, "status");
      String createdAt =
          raw(item, "created_at");
      String directionText =
          sideValue.equals("buy")
              ? "买入"
              : sideValue.equals("sell")
              ? "卖出" : "原方向待核";
      String title;
      if (statusValue.equals("open")) title = "委托中";
      else if (statusValue.equals("filled")) title = "已成交";
      else if (statusValue.equals("cancelled")) title = "已撤销";
      else if (statusValue.equals("completed")) title = "成交记录";
      else title = statusValue;
      // Order rows with a positive buy_quote_budget show their amount in the quote asset instead
      // of the base asset.
      boolean buyByQuote = !trade
          && !item.isNull("buy_quote_budget")
          && TradeContract.decimal(raw(item, "buy_quote_budget"))
              .signum() > 0;
      String amountText = exact(
          item, trade ? "base_amount" : "amount");
      String assetText = AssetPages.name(
          buyByQuote ? pair.quote : pair.base);
      // Trade rows prefix the amount with + for buys and - for sells. Order rows show it unsigned.
      String primary = trade
          ? (sideValue.equals("buy") ? "+"
              : sideValue.equals("sell") ? "-" : "")
              + amountText
          : amountText;
      String detail =
          "记录编号：" + id + "\n"
              + "方向：" + directionText
              + "\n价格："
              + exact(item, "price") + " "
              + AssetPages.name(pair.quote) + " / "
              + AssetPages.name(pair.base)
              + "\n"
              + (trade ? "成交数量："
                  : "委托数量：")
              + amountText + " " + assetText + "\n"
              + (trade ? "成交对价："
                  : "剩余数量：")
              + exact(item, trade ? "quote_amount"
                  : "remaining")
              + "\n状态：" + title
              + "\n时间：" + createdAt;
      View rowView = LedgerListUi.row(
          ui, primary + " " + assetText,
          directionText + " · " + title, createdAt, title, () -> {
            if (!isAdded() || !interactive) return;
            AlertDialog.Builder builder = RightsPalette.dialog(getActivity())
                .setTitle(trade ? "成交明细" : "委托明细")
                .setMessage(detail)
                .setPositiveButton("关闭", null);
            // Only open orders get the neutral button. It queries the existing cancellation when
            // one is journaled, and otherwise starts a new cancel if writes are available.
            if (!trade && statusValue.equals("open")) {
              builder.setNeutralButton(
                  pendingCancels.contains(id)
                      ? "查询原撤单"
                      : "撤销剩余委托",
                  (ignored, which) -> {
                    if (pendingCancels.contains(id)) {
                      queryCancel(id);
                    } else if (transport.writesAvailable()) {
                      cancel(id);
                    }
                  });
            }
            dialog = builder.create();
            dialog.show();
            PageTheme.dialog(dialog);
            // The button can only be fetched after show(). It stays disabled when neither a query
            // nor a new cancel is possible.
            if (!trade && statusValue.equals("open")) {
              dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                  .setEnabled(pendingCancels.contains(id)
                      || transport.writesAvailable());
            }
          });
      ui.add(records, rowView, 36);
      View divider = new View(getActivity());
      divider.setBackgroundColor(Ui.LINE);
      records.addView(divider, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    /**
     * Every confirmation requires ticking the acknowledgement box. The positive button starts
     * disabled and is enabled only while the box is ticked and the token is still current. The
     * click re-checks both.
     */
    private void confirmExplicit(
        String title,
        String detail,
        int token,
        Runnable action) {
      LinearLayout content = ui.col();
      content.setPadding(
          ui.d(20), ui.d(10),
          ui.d(20), ui.d(8));
      ui.add(content, ui.text(
          DisplayNumbers.text(detail),
          14,
          Ui.INK,
          false), ViewGroup.LayoutParams.WRAP_CONTENT);
      CheckBox acknowledgement = new CheckBox(
          RightsPalette.context(getActivity()));
      acknowledgement.setText(
          "我已核对本次原单、资产和数量");
      acknowledgement.setChecked(false);
      ui.add(content, acknowledgement,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      dialog = RightsPalette.dialog(getActivity())
          .setTitle(title)
          .setView(content)
          .setNegativeButton("取消", null)
          .setPositiveButton(
              "确认",
              (ignored, which) -> {
                if (!current(token)
                    || !acknowledgement.isChecked()) return;
                action.run();
              })
          .create();
      // The listener is attached in the show callback because AlertDialog.getButton returns null
      // before the dialog is shown.
      dialog.setOnShowListener(ignored -> {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setEnabled(false);
        acknowledgement.setOnCheckedChangeListener(
            (button, checked) -> {
              if (dialog != null) {
                dialog.getButton(
                        AlertDialog.BUTTON_POSITIVE)
                    .setEnabled(
                        checked && current(token));
              }
            });
      });
      dialog.show();
      PageTheme.dialog(dialog);
    }

    /**
     * Cancelling takes two round trips. prepareCancellation returns a quote of what will be
     * released, the user confirms it, and cancelPrepared sends that quote.
     */
    private void cancel(String id) {
      if (!interactive
          || busy
          || !owner.equals(transport.owner())) return;
      int token = generation;
      busy = true;
      updateSubmit();
      transport.prepareCancellation(
          id, (quote, error) -> {
            if (!current(token)) return;
            busy = false;
            // The transport may have journaled a cancellation during preparation, so the pending
            // list is re-read before anything else.
            reloadPendingCancel();
            if (quote == null) {
              status.setText(error);
              return;
            }
            confirmExplicit(
                "核对撤单",
                "原委托 #" + quote.orderId + "\n"
                    + AssetPages.name(quote.base)
                    + "/" + AssetPages.name(quote.quote)
                    + " · "
                    + (quote.side.equals("buy")
                    ? "买入" : "卖出")
                    + "\n限价 "
                    + quote.price.toPlainString()
                    + " " + AssetPages.name(quote.quote)
                    + "\n原单数量 "
                    + quote.amount.toPlainString()
                    + "\n剩余 "
                    + quote.remaining.toPlainString()
                    + "\n仅释放未成交锁定 "
                    + quote.release.toPlainString()
                    + " "
                    + AssetPages.name(quote.releaseAsset)
                    + "\n若原单已成交或变化，"
                    + "本次撤单将拒绝；不会自动换编号。",
                token,
                () -> {
                  // The second round trip marks the page busy again. On reply, access is cleared
                  // and the tab reloaded so the released lock and order status are read fresh.
                  busy = true;
                  updateSubmit();
                  transport.cancelPrepared(
                      quote, (data, result) -> {
                        if (!current(token)) return;
                        busy = false;
                        access = null;
                        reloadPendingCancel();
                        status.setText(
                            result == null
                                ? "回执待核对"
                                : result);
                        selectTab(tab);
                      });
                });
          });
    }

    /**
     * Rebuilds the list from the transport journal. If that read throws, journalReady is turned
     * off and stays off until the journal is read again without error.
     */
    private void reloadPendingCancel() {
      try {
        pendingCancels.clear();
        pendingCancels.addAll(
            transport.pendingCancellations());
      } catch (Exception exception) {
        journalReady = false;
      }
      showPending();
    }

    /**
     * The retire reply goes through resolve. That handles both a retired receipt and an earlier
     * successful order receipt, which takes priority.
     */
    private void retireRequest(
        TradeSubmission submission) {
      int token = generation;
      confirmExplicit(
          "关闭原请求编号",
          "只关闭此原编号的今后执行。"
              + "若此前已成功，将优先返回原"
              + "成功回执；不会撤销已成交订单。",
          token,
          () -> {
            busy = true;
            updateSubmit();
            transport.retireOriginal(
                submission.intent(),
                (data, error) -> {
                  if (!current(token)) return;
                  busy = false;
                  resolve(submission, data, error);
                });
          });
    }

    /**
     * The transport's error text, or null, becomes the status. The pending cancel list is re-read
     * so a retired id disappears.
     */
    private void retireCancel(String cancel) {
      int token = generation;
      confirmExplicit(
          "关闭原撤单编号",
          "只永久关闭此撤单编号。"
              + "若原撤单已执行，将优先"
              + "返回原回执；不会取消其他"
              + "编号或改变原委托。",
          token,
          () -> {
            busy = true;
            updateSubmit();
            transport.retireCancellation(
                cancel, (data, error) -> {
                  if (!current(token)) return;
                  busy = false;
                  reloadPendingCancel();
                  status.setText(error);
                });
          });
    }

    /**
     * Dismisses the open dialog and scopes the market budget to this pair with false. access is
     * cleared so nothing from before the stop can be submitted.
     */
    @Override public void onStop() {
      if (dialog != null) {
        dialog.dismiss();
        dialog = null;
      }
      if (owner != null && pair != null) {
        budget.scope(owner, pair.id, false);
      }
      access = null;
      if (submit != null) submit.setEnabled(false);
      super.onStop();
    }

    /**
     * Invalidates every outstanding reply by bumping both counters and clears busy and loading
     * flags. It wipes the typed price and amount and all displayed market and record data, and
     * stops the periodic refresh.
     */
    @Override public void onPause() {
      interactive = false;
      generation++;
      recordGeneration++;
      busy = false;
      historyLoading = false;
      if (price != null) price.setText("");
      if (amount != null) amount.setText("");
      if (balance != null) balance.setText("可用余额 —");
      if (records != null) records.removeAllViews();
      if (book != null) book.removeAllViews();
      if (chartBox != null) chartBox.removeAllViews();
      if (latest != null) latest.setText("—");
      if (status != null) status.setText("");
      refreshHandler.removeCallbacks(foregroundRefresh);
      if (dialog != null) {
        dialog.dismiss();
        dialog = null;
      }
      access = null;
      if (submit != null) submit.setEnabled(false);
      super.onPause();
    }

    /**
     * A resumed page never reuses an old snapshot. It reloads the pending journals, then refreshes
     * the selected pair or reads the pair list again, and restarts the timer.
     */
    @Override public void onResume() {
      super.onResume();
      interactive = true;
      access = null;
      if (submit != null) submit.setEnabled(false);
      // Unlike onCreateView, this reload adds every journal entry without comparing owners.
      if (owner != null
          && owner.equals(transport.owner())) {
        try {
          pending.clear();
          for (TradeContract.Intent intent
              : transport.pending()) {
            pending.add(TradeSubmission.restore(intent));
          }
          reloadPendingCancel();
        } catch (Exception exception) {
          journalReady = false;
        }
        if (pair != null) {
          budget.scope(owner, pair.id, true);
          refresh();
        } else {
          loadPairs();
        }
      }
      scheduleRefresh();
    }

    /**
     * Scopes the market budget back to this owner and pair with true, matching the false scope set
     * in onStop.
     */
    @Override public void onStart() {
      super.onStart();
      if (owner != null && pair != null) {
        budget.scope(owner, pair.id, true);
      }
    }

    /**
     * Closes paging, invalidates all replies and clears both budgets before the view goes away.
     */
    @Override public void onDestroyView() {
      if (ledgerPaging != null) {
        ledgerPaging.close();
      }
      ledgerPaging = null;
      interactive = false;
      generation++;
      recordGeneration++;
      budget.clear();
      chartBudget.clear();
      refreshHandler.removeCallbacks(foregroundRefresh);
      access = null;
      if (price != null) price.setText("");
      if (amount != null) amount.setText("");
      super.onDestroyView();
    }
  }
}
