/*
 * Turns a post's HTML body into an ordered list of display blocks, then into Android views. Parse
 * cleans the jsoup tree by lifting out a pstatus badge, leading breaks and quote wrappers. It then
 * walks the tree depth-first into one SpannableStringBuilder that holds styling spans and
 * zero-width marker spans. Next it cuts that text at each marker into text, badge, image and
 * separator blocks, with price and rating blocks around them. Render inflates one view per stored
 * block into a container and sends clicks back through InteractionListener. The colour, price and
 * rating setters are read during Parse and Render, so they belong before Parse.
 */
package net.belsalin.tut.toolbox;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.belsalin.tut.R;
import net.belsalin.tut.util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

/**
 * Holds state between Parse and Render: Parse appends to blocks and Render reads it, and nothing
 * here empties the list, so a second Parse call adds after the blocks already there. Colour fields
 * stay 0 until their setters run.
 */
public class TextRenderer {
    public static final String TAG = "TextRenderer";
    private Context context;
    private List<Block> blocks;
    /**
     * One entry per rater; a non-empty list at Parse time adds the rating block, and Render reads
     * every entry to fill it.
     */
    private List<ThreadAdapter.RatingData> rating;
    /**
     * Totals per score key; Render prints them only when more than one rater is listed, skipping
     * zero totals.
     */
    private SparseIntArray ratingSum;
    /**
     * Maps a score key to the label printed before its value in the rating block; it is looked up
     * for every non-zero score and total.
     */
    private SparseArray<String> scoreDict;
    private InteractionListener listener;
    /**
     * With price above 0, Parse adds a paid or purchase badge depending on paid; the default 0
     * adds none.
     */
    private int price = 0;
    private boolean paid = true;
    private int colorInfo, colorWarning, colorError, colorComment;
    private int textColorPrimary;
    /**
     * Each match is one name-colon-value declaration ended by a semicolon or the end of the style;
     * group 1 is the name and group 2 the value, so background-color: yellow gives
     * background-color and yellow.
     */
    private static Pattern cssPattern = Pattern.compile("([^:;]+)\\s*:\\s*([^:;]+)\\s*(?:;|$)");

    public TextRenderer(Context context, InteractionListener listener) {
        this.context = context;
        blocks = new ArrayList<>();
        this.listener = listener;
    }

    /**
     * Read only inside Parse, so it has to be called before Parse to affect the badges.
     */
    public void setThreadPrice(int price, boolean paid) {
        this.price = price;
        this.paid = paid;
    }

    /**
     * Kept by reference; Parse only checks whether rating is non-empty, while Render reads all
     * three when it builds the rating view.
     */
    public void setRatingInfo(List<ThreadAdapter.RatingData> rating, SparseIntArray ratingSum, SparseArray<String> scoreDict) {
        this.rating = rating;
        this.ratingSum = ratingSum;
        this.scoreDict = scoreDict;
    }

    /**
     * Used for quote badges built in Parse and for the separator line drawn in Render.
     */
    public void setColorComment(int color) {
        colorComment = color;
    }

    public void setColorInfo(int color) {
        colorInfo = color;
    }

    public void setColorWarning(int color) {
        colorWarning = color;
    }

    public void setColorError(int color) {
        colorError = color;
    }

    public void setTextColorPrimary(int color) {
        textColorPrimary = color;
    }

    /**
     * One open element on the walk's stack: startPos is where its text begins in the builder, span
     * is applied over that text when the element closes (a null span applies nothing), and tagName
     * is set only for p so closing it appends a blank line.
     */
    private static class Status {
        int startPos;
        Object span;
        String tagName;
    }

    /**
     * One rendered unit. data depends on type: a CharSequence for text, a Pair of colour and text
     * for a badge, the image src String for an image, and null for separator and rating, which
     * Render builds from renderer fields.
     */
    private static class Block {
        int type;
        /**
         * Copied onto the badge TextView; Parse sets it only for quote badges.
         */
        boolean textIsSelectable;
        static final int TYPE_SPANNED_TEXT = 1;
        static final int TYPE_BADGE = 2;
        static final int TYPE_IMAGE = 3;
        static final int TYPE_SEPARATOR = 4;
        static final int TYPE_RATING_INFO = 5;
        private Object data;
        /**
         * Passed to onBadgeClicked when a badge is tapped; Parse sets it only to buy on the
         * purchase badge, so other badges report null.
         */
        private Object tag;

        Block(int type, Object data) {
            this.type = type;
            this.data = data;
        }

        public Object getTag() {
            return tag;
        }

        public void setTag(Object tag) {
            this.tag = tag;
        }
    }

    /**
     * Marker type shared by the zero-width spans that stand for non-text content, so one getSpans
     * call on ObjectSpan finds every cut point without picking up the styling spans.
     */
    private interface ObjectSpan { }

    private static class EmbeddedImageSpan implements ObjectSpan {
        String src;

        EmbeddedImageSpan(String src) {
            this.src = src;
        }

        public String getSrc() {
            return src;
        }
    }

    private static class QuoteSpan implements ObjectSpan {
        /**
         * Inner HTML of a quoted blockquote, later shown through Html.fromHtml.
         */
        String content;

        QuoteSpan(String content) {
            this.content = content;
        }

        public String getContent() {
            return content;
        }
    }

    private static class SeparatorSpan implements ObjectSpan { }

    /**
     * Placed where an element the walk does not handle appeared; it becomes a warning badge.
     */
    private static class UnsupportedSpan implements ObjectSpan { }

    /**
     * Carries the code attribute of a content-info element; Parse maps one known code to a string
     * resource and shows any other code as it is.
     */
    private static class ContentInfoSpan implements ObjectSpan {
        String code;
        ContentInfoSpan(String code) {
            this.code = code;
        }
        public String getCode() {
            return code;
        }
    }

    /**
     * Results go into blocks. Any exception thrown while parsing, including one from a null input,
     * is caught and turned into an error badge at the front of the list.
     */
    public void Parse(String input) {
        try {
            // Raw CR and LF characters are removed first, so a line break in the source between a
            // and b yields ab; only br and p produce line breaks in the output.
            Document doc = Jsoup.parseBodyFragment(input.replaceAll("\r|\n", ""));
            // With pretty printing off, outerHtml and html() add no whitespace of their own to the
            // strings that are fed back into Html.fromHtml and into the tree.
            doc.outputSettings().prettyPrint(false);
            Element elBody = doc.body();
            if (elBody.childNodeSize() > 0) {
                Node firstChild = elBody.childNode(0);
                // A leading i element with class pstatus becomes an info badge holding its plain
                // text, and it is removed so the walk does not show it a second time.
                if (firstChild.nodeName().equals("i") && firstChild.attr("class").equals("pstatus")) {
                    String content = Html.fromHtml(firstChild.outerHtml()).toString();
                    blocks.add(new Block(Block.TYPE_BADGE, Pair.create(colorInfo, content)));
                    firstChild.remove();
                }
                // Up to two br nodes at the very start are dropped, one per pass; each pass checks
                // only child 0, so a first node that is not br stops any removal.
                for (int i = 1; i <= 2; i++) {
                    if (elBody.childNodeSize() > 0) {
                        Node n = elBody.childNode(0);
                        if (n.nodeName().equals("br")) {
                            n.remove();
                        }
                    }
                }
            }
            // Free-content quotes with exactly one blockquote child are unwrapped: the
            // blockquote's inner HTML is inserted before the div and the div is removed, so its
            // content is walked as ordinary text.
            Elements quotes = elBody.select("div.quote.free-content");
            for (Element div : quotes) {
                int cntChildren = div.children().size();
                if (cntChildren == 1) {
                    Element c = div.child(0);
                    if (c.nodeName().equals("blockquote")) {
                        div.before(c.html());
                        div.remove();
                    }
                }
            }
            // Selected again after the first pass, so only quote divs still in the tree are found;
            // each one with a single blockquote child is replaced by one reply-quote element.
            quotes = elBody.select("div.quote");
            for (Element div : quotes) {
                int cntChildren = div.children().size();
                if (cntChildren == 1) {
                    Element c = div.child(0);
                    if (c.nodeName().equals("blockquote")) {
                        // Images are removed before the HTML is stored, so the quote text carries
                        // no img tags.
                        c.select("img").remove();
                        String content = c.html();
                        Tag rqTag = Tag.valueOf("reply-quote");
                        // Sets jsoup's private empty flag on the reply-quote Tag through
                        // reflection, marking it as an element without content. If that field
                        // cannot be found or set, the exception reaches the catch and the whole
                        // post becomes an error badge.
                        Field field = Tag.class.getDeclaredField("empty");
                        field.setAccessible(true);
                        field.setBoolean(rqTag, true);
                        Element el = new Element(rqTag, "");
                        // The quote travels as an attribute, so the walk meets a single leaf node
                        // and turns it into one QuoteSpan.
                        el.attr("content", content);
                        div.replaceWith(el);
                    }
                }
            }
            // The loop below is an iterative depth-first pass over the tree. Elements that set
            // forward push a Status and descend, leaf cases write text or a marker, and climbing
            // back out pops each Status to apply its span.
            SpannableStringBuilder sb = new SpannableStringBuilder();
            Node n = elBody;
            Node next;
            Stack<Status> stack = new Stack<>();
            boolean end = false;
            while (!end) {
                boolean forward = false;
                switch (n.nodeName()) {
                    case "body": {
                        Status status = new Status();
                        // body gets a Status with no span, so climbing out of its last child has
                        // an entry to pop.
                        status.startPos = sb.length();
                        stack.add(status);
                        forward = true;
                    } break;
                    case "#text": {
                        if (n instanceof TextNode) {
                            // The whole text is appended as it is, without trimming.
                            sb.append(((TextNode) n).getWholeText());
                        }
                    } break;
                    case "p": {
                        // Counts line feeds among the last two characters, skipping and not
                        // counting a trailing space, so a paragraph starts after two line feeds.
                        // Text ending in c gets two appended, text ending in c and one line feed
                        // gets one, and text ending in two line feeds gets none. An empty builder
                        // also gets two.
                        int cntFeed = 0, cntChar = 0;
                        for (int i = sb.length() - 1; i >= 0; i--) {
                            char c = sb.charAt(i);
                            if (c == '\n') {
                                cntFeed += 1;
                            }
                            if (i == sb.length() - 1 && c == ' ') {
                                // ignore a trailing white space
                            }
                            else {
                                cntChar += 1;
                            }
                            if (cntChar >= 2) {
                                break;
                            }
                        }
                        if (cntFeed == 0) sb.append("\n\n");
                        else if (cntFeed == 1) sb.append("\n");

                        Status status = new Status();
                        // The span starts one character back, on the last line feed, just before
                        // the paragraph's own text.
                        status.startPos = sb.length() - 1;
                        status.tagName = "p";
                        // An align value of center, left or right, in any letter case, sets an
                        // alignment span; any other value leaves span null, so no alignment is
                        // applied.
                        String align = n.attr("align");
                        if (!align.isEmpty()) {
                            switch (align.toLowerCase()) {
                                case "center": {
                                    status.span = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
                                } break;
                                case "left": {
                                    status.span = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);
                                } break;
                                case "right": {
                                    status.span = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE);
                                } break;
                            }
                        }
                        stack.add(status);
                        forward = true;
                    } break;
                    case "font": {
                        Status status = new Status();
                        status.startPos = sb.length();
                        // A color attribute wins; the style is scanned only without it, and only
                        // its first background-color declaration is used. The value passes through
                        // ColorParser.translateColorName to Color.parseColor, and an exception
                        // from parseColor ends in the error badge.
                        String color = n.attr("color");
                        if (!color.isEmpty()) {
                            status.span = new ForegroundColorSpan(Color.parseColor(ColorParser.translateColorName(color)));
                        }
                        else {
                            // parse css
                            String style = n.attr("style");
                            Matcher matcher = cssPattern.matcher(style);
                            while (matcher.find()) {
                                String name = matcher.group(1), value = matcher.group(2);
                                if (name.toLowerCase().equals("background-color")) {
                                    status.span = new BackgroundColorSpan(Color.parseColor(ColorParser.translateColorName(value)));
                                    break;
                                }
                            }
                        }
                        stack.add(status);
                        forward = true;
                    } break;
                    case "b": case "strong": {
                        Status status = new Status();
                        status.startPos = sb.length();
                        status.span = new StyleSpan(Typeface.BOLD);
                        stack.add(status);
                        forward = true;
                    } break;
                    case "strike": {
                        Status status = new Status();
                        status.startPos = sb.length();
                        status.span = new StrikethroughSpan();
                        stack.add(status);
                        forward = true;
                    } break;
                    case "u": {
                        Status status = new Status();
                        status.startPos = sb.length();
                        status.span = new UnderlineSpan();
                        stack.add(status);
                        forward = true;
                    } break;
                    case "a": {
                        Status status = new Status();
                        status.startPos = sb.length();
                        String url = n.attr("href");
                        // An empty or missing href leaves span null, so the link text is still
                        // walked but stays plain.
                        if (!url.isEmpty()) {
                            status.span = new InternalURLSpan(url);
                        }
                        stack.add(status);
                        forward = true;
                    } break;
                    case "br": {
                        sb.append('\n');
                    } break;
                    case "hr": {
                        // Zero-width INCLUSIVE_EXCLUSIVE spans act as text marks that keep their
                        // offset when text is appended at that point, so each marker stays between
                        // the content before and after its element.
                        sb.setSpan(new SeparatorSpan(), sb.length(), sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    } break;
                    case "img": {
                        sb.setSpan(new EmbeddedImageSpan(n.attr("src")), sb.length(), sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    } break;
                    case "reply-quote": {
                        sb.setSpan(new QuoteSpan(n.attr("content")), sb.length(), sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    } break;
                    case "content-info": {
                        String code = n.attr("code");
                        if (!code.isEmpty()) {
                            sb.setSpan(new ContentInfoSpan(code), sb.length(), sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                    } break;
                    // An unknown element gets a marker but no forward, so none of its children are
                    // visited.
                    default: {
                        Log.w(TAG, "unrecognized element " + n.nodeName());
                        sb.setSpan(new UnsupportedSpan(), sb.length(), sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    } break;
                }
                // A forward element with no children is popped at once: its span is dropped
                // because it covers no text, and a childless p adds no closing blank line.
                if (forward) {
                    if (n.childNodeSize() > 0) {
                        n = n.childNode(0);
                        continue;
                    }
                    else stack.pop();
                }
                // Move to the next sibling; when there is none, the loop below climbs through the
                // parents.
                next = n.nextSibling();
                if (next != null) {
                    n = next;
                    continue;
                }
                // Each climb step closes one parent: pop its Status, apply its span over the text
                // added since startPos, add a blank line after a p, then look for that parent's
                // sibling. Reaching body's parent, html, ends the walk.
                do {
                    Node parent = n.parent();
                    if (parent.nodeName().equals("html")) {
                        end = true;
                        break;
                    }
                    Status status = stack.pop();
                    // An element that added no text, such as a link around an image, has nothing to span.
                    if (status.span != null && status.startPos < sb.length()) {
                        // EXCLUSIVE_EXCLUSIVE keeps the style from spreading onto text appended
                        // later.
                        sb.setSpan(status.span, status.startPos, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (status.tagName != null && status.tagName.equals("p")) {
                        sb.append("\n\n");
                    }
                    n = parent;
                    next = n.nextSibling();
                }
                while (next == null);
                if (!end) {
                    n = next;
                }
            }
            // The price badge lands after any pstatus badge and before the content blocks; the
            // unpaid form is tagged buy, so tapping it reports that tag.
            if (price > 0) {
                if (paid) {
                    blocks.add(new Block(Block.TYPE_BADGE, Pair.create(colorInfo, String.format(context.getString(R.string.thread_content_paid), price))));
                } else {
                    Block purchaseBtn = new Block(Block.TYPE_BADGE, Pair.create(colorWarning, String.format(context.getString(R.string.thread_content_not_paid), price)));
                    purchaseBtn.setTag("buy");
                    blocks.add(purchaseBtn);
                }
            }
            // Cuts the text at each marker: text between the previous cut and the marker becomes a
            // text block, then the marker becomes its own block. For ab, an image, then cd, the
            // result is text ab, an image block and text cd; two markers at one offset give an
            // empty slice, which is skipped.
            ObjectSpan[] objSpans = sb.getSpans(0, sb.length(), ObjectSpan.class);
            int lastEnd = 0;
            for (ObjectSpan span : objSpans) {
                int start = sb.getSpanStart(span);
                CharSequence tb = sb.subSequence(lastEnd, start); // textBlock
                if (tb.length() != 0) {
                    blocks.add(new Block(Block.TYPE_SPANNED_TEXT, tb));
                }
                if (span instanceof QuoteSpan) {
                    // Quote badges render their stored HTML and are the only badges made
                    // selectable.
                    Block block = new Block(Block.TYPE_BADGE, Pair.create(colorComment, Html.fromHtml(((QuoteSpan) span).getContent())));
                    block.textIsSelectable = true;
                    blocks.add(block);
                }
                else if (span instanceof EmbeddedImageSpan) {
                    blocks.add(new Block(Block.TYPE_IMAGE, ((EmbeddedImageSpan) span).getSrc()));
                }
                else if (span instanceof SeparatorSpan) {
                    blocks.add(new Block(Block.TYPE_SEPARATOR, null));
                }
                else if (span instanceof UnsupportedSpan) {
                    blocks.add(new Block(Block.TYPE_BADGE, Pair.create(colorWarning, context.getString(R.string.thread_content_incompatible))));
                }
                else if (span instanceof ContentInfoSpan) {
                    String friendlyMessage;
                    // Only message_ishidden_hiddenreplies has a localized text; any other code is
                    // shown verbatim.
                    switch (((ContentInfoSpan) span).getCode()) {
                        case "message_ishidden_hiddenreplies":
                            friendlyMessage = context.getString(R.string.thread_content_hidden);
                            break;
                        default:
                            friendlyMessage = ((ContentInfoSpan) span).getCode();
                            break;
                    }
                    blocks.add(new Block(Block.TYPE_BADGE, Pair.create(colorWarning, friendlyMessage)));
                }
                lastEnd = start;
            }
            // Text after the last marker, or all of it when there is no marker, becomes the final
            // text block; an empty builder adds nothing.
            if (lastEnd != sb.length()) {
                CharSequence tb = sb.subSequence(lastEnd, sb.length());
                blocks.add(new Block(Block.TYPE_SPANNED_TEXT, tb));
            }
            // The rating block goes last and carries no data; Render builds it from rating,
            // ratingSum and scoreDict.
            if (rating != null && !rating.isEmpty()) {
                blocks.add(new Block(Block.TYPE_RATING_INFO, null));
            }
        }
        catch (Exception e) {
            // The error text is the localized parser-error message, a blank line and the stack
            // trace. The badge is inserted at index 0, so it shows first, ahead of any blocks
            // added before the failure.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(stream);
            ps.append(context.getString(R.string.thread_content_parser_error));
            ps.append("\n\n");
            e.printStackTrace(ps);
            ps.flush();
            ps.close();
            blocks.add(0, new Block(Block.TYPE_BADGE, Pair.create(colorError, stream.toString())));
        }
    }

    /**
     * Replaces the container's views with one view per block in list order; the only value
     * returned is true.
     */
    public boolean Render(ViewGroup container) {
        container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        for (final Block block : blocks) {
            switch (block.type) {
                case Block.TYPE_SPANNED_TEXT: {
                    TextView v = (TextView) inflater.inflate(R.layout.item_block_text, container, false);
                    v.setText((CharSequence) block.data);
                    // LinkMovementMethod lets taps on InternalURLSpan text reach onUrlClicked.
                    v.setMovementMethod(LinkMovementMethod.getInstance());
                    // Before Android M the inflated view is made non-selectable; from M on it
                    // keeps whatever selectability it was inflated with.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        v.setTextIsSelectable(false);
                    }
                    container.addView(v);
                } break;
                case Block.TYPE_BADGE: {
                    Pair<Integer, CharSequence> data = (Pair<Integer, CharSequence>) block.data;
                    final ViewGroup v = (ViewGroup) inflater.inflate(R.layout.item_block_badge, container, false);
                    View badgeIndicator = v.findViewById(R.id.block_badge_color);
                    TextView badgeContent = v.findViewById(R.id.block_badge_text);
                    // The badge colour's own alpha is replaced: the indicator is opaque and the
                    // background uses alpha 20 of 255, so 0xFFFF9800 gives an indicator of
                    // 0xFFFF9800 and a background of 0x14FF9800.
                    int indicatorColor = Color.argb(255, Color.red(data.first), Color.green(data.first), Color.blue(data.first));
                    int bgColor = Color.argb(20, Color.red(data.first), Color.green(data.first), Color.blue(data.first));
                    badgeIndicator.setBackgroundColor(indicatorColor);
                    v.setBackgroundColor(bgColor);
                    badgeContent.setText(data.second);
                    badgeContent.setTextIsSelectable(block.textIsSelectable);
                    // Every badge is clickable and reports its tag, which is null except on the
                    // purchase badge.
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onBadgeClicked(block.getTag());
                            }
                        }
                    });
                    container.addView(v);
                } break;
                case Block.TYPE_IMAGE: {
                    final ImageView v = (ImageView) inflater.inflate(R.layout.item_block_image, container, false);
                    // Image loading is left to the listener, which gets the view and the src
                    // attribute taken from the post.
                    listener.onSetImage(v, (String) block.data);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onImageClicked(v);
                        }
                    });
                    container.addView(v);
                } break;
                case Block.TYPE_SEPARATOR: {
                    View v = new View(context);
                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) util.dpToPx(context, 1.0F));
                    v.setLayoutParams(lp);
                    v.setBackgroundColor(colorComment);
                    container.addView(v);
                } break;
                case Block.TYPE_RATING_INFO: {
                    View v = inflater.inflate(R.layout.item_block_rating, container, false);
                    TextView tvRatingInfo = v.findViewById(R.id.block_rating_text);
                    SpannableStringBuilder ratingInfo = new SpannableStringBuilder();
                    boolean first = true;
                    for (ThreadAdapter.RatingData ratingData : rating) {
                        if (!first) {
                            ratingInfo.append("\n");
                        }
                        else {
                            first = false;
                        }
                        ratingInfo.append(ratingData.username);
                        int length = ratingData.username.length();
                        int pos = ratingInfo.length();
                        ratingInfo.setSpan(new InternalURLSpan("uid://" + ratingData.uid), pos - length, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if (!ratingData.reason.isEmpty()) {
                            String s = String.format(" \u300C%s\u300D", ratingData.reason);
                            ratingInfo.append(s);
                            length = s.length();
                            pos = ratingInfo.length();
                            ratingInfo.setSpan(new ForegroundColorSpan(textColorPrimary), pos - length, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        ratingInfo.append("\n   ");
                        for (int i = 0; i < ratingData.scores.size(); i++) {
                            int key = ratingData.scores.keyAt(i);
                            int value = ratingData.scores.get(key);
                            if (value != 0) {
                                ratingInfo.append(" ").append(scoreDict.get(key)).append(value > 0 ? "+" : "").append(String.valueOf(value));
                            }
                        }
                    }
                    // With more than one rater, a centered summary line of non-zero totals in the
                    // primary colour follows, such as (A+3/B-1) for totals 3 and -1. pos is the
                    // length before the line feed and parenthesis, so a length of pos + 2 means no
                    // total has been written yet and no slash goes first.
                    if (rating.size() > 1) {
                        int pos = ratingInfo.length();
                        ratingInfo.append("\n(");
                        for (int i = 0; i < ratingSum.size(); i++) {
                            int key = ratingSum.keyAt(i);
                            int value = ratingSum.get(key);
                            if (value != 0) {
                                if (ratingInfo.length() != pos + 2) {
                                    ratingInfo.append("/");
                                }
                                ratingInfo.append(scoreDict.get(key)).append(value > 0 ? "+" : "").append(String.valueOf(value));
                            }
                        }
                        ratingInfo.append(")");
                        ratingInfo.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), pos, ratingInfo.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ratingInfo.setSpan(new ForegroundColorSpan(textColorPrimary), pos, ratingInfo.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    tvRatingInfo.setMovementMethod(LinkMovementMethod.getInstance());
                    tvRatingInfo.setText(ratingInfo);
                    container.addView(v);
                } break;
            }
        }
        return true;
    }

    public interface InteractionListener {
        void onSetImage(ImageView imageView, String filename);
        void onBadgeClicked(Object tag);
        void onImageClicked(View v);
        void onUrlClicked(String url);
    }

    private class InternalURLSpan extends ClickableSpan {
        public static final String TAG = "ClickableURLSpan";
        private String url;

        InternalURLSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            if (listener != null) listener.onUrlClicked(url);
        }
    }

    /**
     * Link-aware movement that also allows arbitrary selection and places the caret at the end of
     * the text when it is set up or takes focus.
     */
    private class CustomMovementMethod extends LinkMovementMethod {
        @Override
        public boolean canSelectArbitrarily() {
            return true;
        }

        @Override
        public void initialize(TextView widget, Spannable text) {
            Selection.setSelection(text, text.length());
        }

        @Override
        public void onTakeFocus(TextView view, Spannable text, int dir) {
            // Focus arriving forward or downward moves the caret to the end only while the view
            // has no layout; from any other direction it is moved there every time.
            if ((dir & (View.FOCUS_FORWARD | View.FOCUS_DOWN)) != 0) {
                if (view.getLayout() == null) {
                    Selection.setSelection(text, text.length());
                }
            }
            else {
                Selection.setSelection(text, text.length());
            }
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();
            boolean handled = true;

            if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_DOWN) {
                // Touch coordinates become a text offset: padding is removed, scroll is added,
                // then the layout gives the line at y and the offset nearest x on that line.
                int x = (int) event.getX();
                int y = (int) event.getY();
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();
                x += widget.getScrollX();
                y += widget.getScrollY();
                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);
                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                // On a link, release clicks the first span found and press selects that span's
                // range; both are consumed. Other actions, and touches away from any link, go to
                // Touch.onTouchEvent.
                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        link[0].onClick(widget);
                    } else {
                        Selection.setSelection(buffer, buffer.getSpanStart(link[0]),
                                buffer.getSpanEnd(link[0]));
                    }
                    return handled;
                }
            }
            handled = Touch.onTouchEvent(widget, buffer, event);
            return handled;
        }
    }
}
