/*
 * Each test sends markup, thread JSON or a URI through TextRenderer, ThreadAdapter.parseThreadJson
 * or UriParser, then checks the result as one flattened string. render parses the markup and
 * renders it into a new LinearLayout. blocks turns that layout into one label per child, and span
 * finds the span of a given type that covers a piece of text. Renderer callbacks go through
 * listener into the shared heard list, so tests can check which callbacks came and in what order.
 * JUnit builds a new instance for each test, so heard starts empty in every test.
 */
package net.belsalin.tut.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.belsalin.tut.R;
import net.belsalin.tut.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules reading a thread rests on: what TextRenderer makes of each tag, UriParser's routes,
 * and ThreadAdapter's page count and rating parse.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreadReadingRulesTest {
    /**
     * Robolectric's application context, used for building views and for looking up the expected
     * string resources.
     */
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each listener callback is recorded here as "kind value", in the order it arrives.
     */
    final List<String> heard = new ArrayList<>();
    /**
     * Records image, badge and URL callbacks. onImageClicked records nothing, so no test can see
     * image clicks.
     */
    final TextRenderer.InteractionListener listener = new TextRenderer.InteractionListener() {
        @Override
        public void onSetImage(ImageView imageView, String filename) {
            heard.add("image " + filename);
        }

        @Override
        public void onBadgeClicked(Object tag) {
            heard.add("badge " + tag);
        }

        @Override
        public void onImageClicked(View v) {
        }

        @Override
        public void onUrlClicked(String url) {
            heard.add("url " + url);
        }
    };

    /**
     * Calls Parse and then Render on the same renderer, the order every test relies on. Each call
     * gets a fresh container, so blocks from earlier renders never mix in.
     */
    LinearLayout render(TextRenderer renderer, String html) {
        renderer.Parse(html);
        LinearLayout out = new LinearLayout(context);
        renderer.Render(out);
        return out;
    }

    /** What each block shows: its text, "image" or "separator". */
    static List<String> blocks(LinearLayout out) {
        // A child that is itself a TextView is read directly. Any other child is searched for the
        // badge text view, then the rating text view. A child with neither is reported as a
        // separator unless it is an ImageView.
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < out.getChildCount(); i++) {
            View v = out.getChildAt(i);
            // The price and incompatible badges and the rating block are not TextViews themselves,
            // so their labels are read through these inner ids.
            TextView text = v instanceof TextView ? (TextView) v : (TextView) v.findViewById(R.id.block_badge_text);
            if (text == null) text = (TextView) v.findViewById(R.id.block_rating_text);
            shown.add(v instanceof ImageView ? "image" : text == null ? "separator" : text.getText().toString());
        }
        return shown;
    }

    /**
     * Uses the first occurrence of over, so the pieces the tests look up must not appear earlier
     * in the text. getSpans also returns spans that only overlap, so the check keeps just a span
     * that covers the whole piece. If none does, the AssertionError names the type, the piece and
     * the full text.
     */
    static <T> T span(Spanned s, String over, Class<T> type) {
        int start = s.toString().indexOf(over);
        for (T span : s.getSpans(start, start + over.length(), type))
            if (s.getSpanStart(span) <= start && s.getSpanEnd(span) >= start + over.length()) return span;
        throw new AssertionError("no " + type.getSimpleName() + " over " + over + " in " + s);
    }

    @Test
    public void eachKnownTagBecomesItsSpanOrBlock() {
        // One sample of each tag the renderer handles, including two nested images, two quote
        // variants and the hidden-replies marker.
        LinearLayout out = render(new TextRenderer(context, listener),
                "<i class=\"pstatus\"> edited </i><br /><br /><p align=\"center\">C</p><font color=\"red\">R</font>"
                        + "<font color=\"#2B65B7\">H</font><font size=\"4\">Z</font><font style=\"background-color:yellow\">Y</font>"
                        + "<strong>B</strong><b>b</b><u>U</u><strike>S</strike><a href=\"http://x.example/\">L</a>x<br />y"
                        + "<hr class=\"l\" /><img src=\"http://www.belsalin.net/a.png\" />"
                        + "<div class=\"quote\"><blockquote>quoted<img src=\"http://www.belsalin.net/q.png\" /></blockquote></div>"
                        + "<div class=\"quote free-content\"><blockquote>free</blockquote></div>"
                        + "<content-info code=\"message_ishidden_hiddenreplies\"></content-info>");
        // Expected blocks: the pstatus note stands alone; the two br tags open the main text as
        // "\n\n"; hr is a separator and the top-level img an image. Each quote becomes its own
        // text block, and the hidden-replies marker shows the thread_content_hidden string.
        assertEquals("[edited , \n\nC\n\nRHZYBbUSLx\ny, separator, image, quoted, free, "
                + context.getString(R.string.thread_content_hidden) + "]", blocks(out).toString());
        // Only the top-level image reaches onSetImage; the image inside the quote produces no
        // callback.
        assertEquals("[image http://www.belsalin.net/a.png]", heard.toString());

        // Child 1 is the main text block, which holds every inline span checked below.
        Spanned text = (Spanned) ((TextView) out.getChildAt(1)).getText();
        assertEquals(Layout.Alignment.ALIGN_CENTER, span(text, "C", AlignmentSpan.class).getAlignment());
        assertEquals(Color.RED, span(text, "R", ForegroundColorSpan.class).getForegroundColor());
        // A hex colour without an alpha part comes out fully opaque, hence 0xFF2B65B7.
        assertEquals(0xFF2B65B7, span(text, "H", ForegroundColorSpan.class).getForegroundColor());
        assertEquals(Color.YELLOW, span(text, "Y", BackgroundColorSpan.class).getBackgroundColor());
        assertEquals(Typeface.BOLD, span(text, "B", StyleSpan.class).getStyle());
        assertEquals(Typeface.BOLD, span(text, "b", StyleSpan.class).getStyle());
        // These two lookups are checked only by the AssertionError span throws when no matching
        // span exists.
        span(text, "U", UnderlineSpan.class);
        span(text, "S", StrikethroughSpan.class);
        // Clicking the link's span goes to onUrlClicked. Its record is at index 1 because the
        // image callback during rendering took index 0.
        span(text, "L", ClickableSpan.class).onClick(out.getChildAt(1));
        assertEquals("url http://x.example/", heard.get(1));
    }

    @Test
    public void anUnknownTagShowsTheIncompatibleBadgeAndThePriceBadgesTheirState() {
        TextRenderer unpaid = new TextRenderer(context, listener);
        // Price 10, not yet paid.
        unpaid.setThreadPrice(10, false);
        LinearLayout out = render(unpaid, "a<em>hidden</em>b");
        // The price badge comes before the post text. The unknown em tag becomes the incompatible
        // badge and splits the text around it into "a" and "b".
        assertEquals("[" + context.getString(R.string.thread_content_not_paid, 10) + ", a, "
                + context.getString(R.string.thread_content_incompatible) + ", b]", blocks(out).toString());
        // Clicking the unpaid badge should report "buy"; the paid badge clicked below reports a
        // null tag.
        out.getChildAt(0).performClick();
        TextRenderer paid = new TextRenderer(context, listener);
        paid.setThreadPrice(10, true);
        out = render(paid, "a");
        assertEquals("[" + context.getString(R.string.thread_content_paid, 10) + ", a]", blocks(out).toString());
        out.getChildAt(0).performClick();
        assertEquals("[badge buy, badge null]", heard.toString());
    }

    /**
     * totalpost is filled in by String.format. The rating data mixes valid entries with malformed
     * ones ("3" without a colon, "4:x" and "bad") to show they are skipped. The extcreditsname map
     * also has a non-numeric key "x".
     */
    static final String THREAD = "{\"status\":0,\"fid\":2,\"subject\":\"A &amp; B\",\"thread_authorid\":2,"
            + "\"thread_author\":\"mika\",\"totalpost\":%d,\"tpp\":5,\"thread_paid\":0,\"thread_price\":10,"
            + "\"ismoderator\":1,\"extcreditsname\":{\"1\":\"威望\",\"2\":\"金钱\",\"x\":\"?\"},\"postlist\":[{"
            + "\"pid\":2,\"authorid\":2,\"author\":\"mika\",\"avatar\":\"\",\"authortitle\":\"版主\","
            + "\"author_nickname\":\"美香\",\"authorgid\":3,\"timestamp\":1700001000,\"message\":\"hi\",\"floor\":1,"
            + "\"platform\":1,\"ratelogextcredits\":[\"1:0\",\"2:15\",\"3\",\"4:x\"],\"ratelog\":["
            + "{\"uid\":1,\"username\":\"admin\",\"reason\":\"好 &amp; 文\",\"score\":[\"1:1\",\"2:10\"]},"
            + "{\"uid\":4,\"username\":\"夏目\",\"reason\":\"\",\"score\":[\"1:-1\",\"2:5\",\"bad\"]}]}]}";

    @Test
    public void theThreadParseCountsTheFirstPostAndReadsRatingsSkippingMalformedOnes() throws Exception {
        // totalpost leaves out the first post, so the parse adds one: 5 gives 6 and 4 gives 5.
        assertEquals(6, ThreadAdapter.parseThreadJson(String.format(THREAD, 5)).itemsTotal);
        ThreadAdapter.ThreadData data = ThreadAdapter.parseThreadJson(String.format(THREAD, 4));
        assertEquals(5, data.itemsTotal);
        assertEquals(5, data.itemsPerPage);
        assertEquals("A & B", data.title);
        assertFalse(data.paid);
        assertTrue(data.isModerator);
        ThreadAdapter.PostData post = data.posts.get(0);
        // The totals keep 1:0 and 2:15 and drop the two malformed entries.
        assertEquals("{1=0, 2=15}", post.ratingSum.toString());
        assertEquals("好 & 文", post.rating.get(0).reason);
        // The second rater's "bad" score is dropped while the valid ones stay.
        assertEquals("{1=-1, 2=5}", post.rating.get(1).scores.toString());

        TextRenderer renderer = new TextRenderer(context, listener);
        renderer.setRatingInfo(post.rating, post.ratingSum, data.scoreNames);
        LinearLayout out = render(renderer, post.content);
        // The rating block lists each rater on their own line. The reason appears in 「」 only when
        // it is not empty. Each score follows on an indented line as credit name plus signed
        // value, and the totals come last in parentheses. The credit-1 total of 0 is left out, so
        // only the credit-2 total of +15 shows.
        assertEquals("[hi, admin 「好 & 文」\n    威望+1 金钱+10\n夏目\n    威望-1 金钱+5\n(金钱+15)]", blocks(out).toString());
        ((ClickableSpan[]) ((Spanned) ((TextView) out.getChildAt(1).findViewById(R.id.block_rating_text)).getText())
                .getSpans(0, 5, ClickableSpan.class))[0].onClick(out);
        assertEquals("[url uid://1]", heard.toString());

        // A non-zero status should make the parse throw RequestEx.ResultError carrying the JSON
        // message as its error code. The AssertionError thrown on a normal return is not a
        // ResultError, so the catch does not swallow it.
        try {
            ThreadAdapter.parseThreadJson("{\"status\":-1,\"message\":\"thread_nopermission\"}");
            throw new AssertionError("no error");
        } catch (RequestEx.ResultError e) {
            assertEquals("thread_nopermission", e.getErrorCode());
        }
    }

    /** Records the route UriParser takes. */
    static class Routes extends UriParser.UriHandler {
        String route;
        @Override protected void onProfile() { route = "profile"; }
        @Override protected void onProfile(int uid) { route = "profile " + uid; }
        @Override protected void onProfile(String username) { route = "profile " + username; }
        @Override protected void onViewForum(int fid) { route = "forum " + fid; }
        @Override protected void onViewThread(int tid) { route = "thread " + tid; }
        @Override protected void onViewThread(int tid, int page, int pid) { route = "thread " + tid + " " + page + " " + pid; }
        @Override protected void onBrowse(String url) { route = "browse " + url; }
        @Override protected void onRedirectThread(int tid, int pid) { route = "redirect " + tid + " " + pid; }
    }

    static String route(String uri) {
        Routes routes = new Routes();
        // A false return from UriParser.parse is reported as "refused", whatever the handler
        // stored.
        return UriParser.parse(Uri.parse(uri), routes) ? routes.route : "refused";
    }

    @Test
    public void uriParserRoutesSiteLinksAndSchemesAndBrowsesTheRest() {
        TestSupport.startServer();
        TestSupport.syncPolicies();
        String site = "http://www.belsalin.net/";
        assertEquals("profile", route(site + "home.php?mod=space&do=profile"));
        assertEquals("profile 3", route(site + "home.php?mod=space&uid=3"));
        // A relative link with no host is still routed like a site link.
        assertEquals("profile reader", route("home.php?mod=space&username=reader"));
        assertEquals("forum 3", route(site + "forum.php?mod=forumdisplay&fid=3"));
        // The page query and the #pid fragment supply page and pid; without them, as on the next
        // line, both come through as 0.
        assertEquals("thread 2 3 7", route(site + "forum.php?mod=viewthread&tid=2&page=3#pid7"));
        assertEquals("thread 2 0 0", route(site + "forum.php?mod=viewthread&tid=2"));
        // The findpost redirect takes the thread id from ptid and passes it before pid.
        assertEquals("redirect 6 10", route("forum.php?mod=redirect&goto=findpost&pid=10&ptid=6"));
        assertEquals("profile 5", route("uid://5"));
        assertEquals("profile mika", route("username://mika"));
        assertEquals("thread 9", route("tid://9"));
        // A viewthread link without tid, a private-message view and the same path on another host
        // are not routed; each goes to onBrowse with the full URL.
        assertEquals("browse " + site + "forum.php?mod=viewthread", route(site + "forum.php?mod=viewthread"));
        assertEquals("browse " + site + "home.php?mod=space&do=pm&subop=view&touid=1", route(site + "home.php?mod=space&do=pm&subop=view&touid=1"));
        assertEquals("browse http://www.forum.example/forum.php?mod=viewthread&tid=2",
                route("http://www.forum.example/forum.php?mod=viewthread&tid=2"));
        // A custom scheme with a non-numeric id is refused, and so is a scheme the parser does not
        // know.
        assertEquals("refused", route("uid://abc"));
        assertEquals("refused", route("mailto:reader@forum.example"));
    }
}
