/*
 * Builds the app's home shell in Jetpack Compose: a top bar, an optional banner, a body chosen by
 * the selected tab, a bottom tab bar, and overlays for the post composer and notifications.
 * HomeScreen owns the shared state and starts the first loads in one LaunchedEffect. The home,
 * content and sawtak tabs render one list of FeedEntry rows built from the same posts and contents
 * holders; a snapshotFlow on the last visible row drives FeedLoadMoreCollector, and it and
 * loadMore grow those holders page by page. Likes, comment counts and new posts replace items in
 * the posts holder, so every feed tab sees them. SpecialistsTab and ToolsTab keep their own state:
 * the first pages through specialists or trainees with server filters and then filters and sorts
 * locally, and the second shows a grouped catalogue until a slug swaps in TestRunnerScreen.
 */
package com.ellanex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URL
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Page size for the feed, passed both to the first loadMore call and to the scroll collector, so
 * every feed page asks for the same count.
 */
private const val FEED_PAGE = 10
/**
 * Page size for the specialists list, passed to loadPage and to SpecPageLoader.
 */
private const val SPEC_PAGE = 10

// The composer's categories: the key savePost sends, and its label.
private val postCategories = listOf("general" to "عام", "problem" to "مشكلة", "evaluation" to "تقييم", "achievement" to "إنجاز")

/**
 * The tabbed home shell that bars() describes: the top bar (avatar, search, chats, bell), the
 * banner, and the home, specialists, content, sawtak and tools tabs. The home, content and sawtak
 * tabs show one feed, loaded here, so switching between them keeps it.
 */
@Composable
fun HomeScreen(
    onProfile: (guest: Boolean, role: String, handle: String) -> Unit,
    onOpenSpecialist: (String) -> Unit,
    onOpenTrainees: () -> Unit,
    onOpenChats: () -> Unit,
) {
    // Scope tied to this composable, used for taps that start network work (likes, retries); its
    // jobs are cancelled when HomeScreen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Starts from HomeApi.defaultBars() so the top bar and tab bar can render before the bars()
    // request returns.
    var bars by remember { mutableStateOf(HomeApi.defaultBars()) }
    // Until me() answers, the user is a guest with empty avatar, role and handle, so guest-only
    // paths (like, comment, publish) send the user to sign in.
    var me by remember { mutableStateOf(HomeApi.Me("زائر", "", "", "", "", true)) }
    // Null means not loaded yet or failed; homeFailed separates the two for the landing row.
    var home by remember { mutableStateOf<HomeApi.HomeData?>(null) }
    var homeFailed by remember { mutableStateOf(false) }
    var preview by remember { mutableStateOf<List<HomeApi.SpecialistItem>>(emptyList()) }
    var tools by remember { mutableStateOf<List<HomeApi.ToolItem>>(emptyList()) }
    var tab by remember { mutableStateOf("home") }
    var openTool by remember { mutableStateOf<String?>(null) }
    var showNotifs by remember { mutableStateOf(false) }
    var searchOpen by remember { mutableStateOf(false) }
    // Id of the one post whose comments are open; a single nullable Int means opening another
    // post's comments closes the previous one.
    var openComments by remember { mutableStateOf<Int?>(null) }
    // These are kept as MutableState objects rather than delegated vars because the holders
    // themselves are handed to loadMore, FeedLoadMoreCollector and PublishRowItem, which read and
    // write them outside this function.
    val showComposer = remember { mutableStateOf(false) }
    val posts = remember { mutableStateOf<List<HomeApi.PostItem>>(emptyList()) }
    val contents = remember { mutableStateOf<List<HomeApi.ContentItem>>(emptyList()) }
    // postsMore and contentMore start true so the first scroll check may ask for more; buildFeed
    // appends leftover content only once postsMore turns false.
    val postsMore = remember { mutableStateOf(true) }
    val contentMore = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    // Sign-in entry for guests: opens the profile flow as a guest with empty role and handle.
    val needLogin = { onProfile(true, "", "") }

    // Clears homeFailed before the request so the retry row gives way to the spinner; an exception
    // stores null and raises homeFailed again.
    fun loadHome() = scope.launch {
        homeFailed = false
        home = try { HomeApi.home() } catch (e: Exception) { homeFailed = true; null }
    }

    // Setting the slug before switching to the tools tab makes that tab open TestRunnerScreen for
    // the slug instead of the catalogue.
    fun openToolSlug(slug: String) {
        openTool = slug
        tab = "tools"
    }

    // No optimistic update: the count is the server's.
    fun like(p: HomeApi.PostItem) {
        // Guests cannot like; the early return hands them to sign-in without any request.
        if (me.guest) return needLogin()
        scope.launch {
            try {
                val r = HomeApi.togglePostLike(p.id)
                // Replaces only the post with the same id by a copy carrying the server's count
                // and liked flag; the list is reassigned, not mutated, so Compose sees a new
                // value.
                posts.value = posts.value.map { if (it.id == p.id) it.copy(likes = r.count, likedByMe = r.liked) else it }
            } catch (e: Exception) {
                Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Runs once when HomeScreen enters composition. The child launches run side by side, so a slow
    // bars() does not hold back the feed; loadHome starts its own job in the outer scope.
    LaunchedEffect(Unit) {
        launch { bars = HomeApi.bars() }
        launch { me = HomeApi.me() }
        loadHome()
        // The specialists preview is optional: a failure leaves an empty row instead of an error.
        launch { preview = try { HomeApi.specialists(8) } catch (e: Exception) { emptyList() } }
        launch { tools = HomeApi.tools() }
        // Called directly, so the first feed page is fetched inside this effect; later pages come
        // from the collector set up per tab.
        loadMore(FEED_PAGE, busy, postsMore, contentMore, posts, contents, failed)
    }

    Box(Modifier.fillMaxSize().background(ellanexBg)) {
        Column(Modifier.fillMaxSize()) {
            // The avatar opens the profile with the current guest flag, role and handle; the
            // search icon toggles the panel, and the bell opens the notifications overlay.
            HomeTopBar(bars.topbar, me, { onProfile(me.guest, me.role, me.handle) }, { searchOpen = !searchOpen },
                onOpenChats, { showNotifs = true })
            val banner = home?.banner
            // The banner needs both the bar config flag and a banner in the loaded home data;
            // while home is null nothing shows.
            if (bars.topbar.banner && banner != null) BannerStrip(banner)
            Box(Modifier.weight(1f)) {
                // The search panel takes over the whole body whatever tab is selected; closing it,
                // or picking a tab, brings the tab back.
                if (searchOpen) HomeSearchPanel(onOpenSpecialist) { searchOpen = false }
                else when (tab) {
                    "specialists" -> SpecialistsTab(onOpenSpecialist, onOpenTrainees)
                    "tools" -> openTool?.let { slug ->
                        TestRunnerScreen(slug, { openTool = null }, { openTool = null; tab = "specialists" })
                    } ?: ToolsTab(::openToolSlug)
                    else -> key(tab) {
                        // Inside key(tab), so home, content and sawtak each get a fresh
                        // LazyListState and do not share a scroll position.
                        val listState = rememberLazyListState()
                        // Content shows only content items and sawtak only posts; home mixes
                        // posts, content and tools through buildFeed.
                        val shown = when (tab) {
                            "content" -> contents.value.map { FeedEntry.Content(it) }
                            "sawtak" -> posts.value.map { FeedEntry.Post(it) }
                            else -> buildFeed(posts.value, contents.value, tools, bars.postsPerTool, postsMore.value)
                        }
                        // Rows above the feed, so the collector sees feed positions.
                        val head = when (tab) { "content" -> 0; "sawtak" -> 1; else -> 5 }
                        // Keyed on shown, so the collector restarts with the current list whenever
                        // the feed changes. Example on home: the last visible row index 7 minus
                        // the five head rows gives feed position 2.
                        LaunchedEffect(shown) {
                            snapshotFlow { (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) - head }
                                .collect(FeedLoadMoreCollector(shown, busy, postsMore, contentMore, FEED_PAGE, posts, contents, failed))
                        }
                        // Row order must match head: on home, the landing, specialists preview,
                        // lower landing and title rows, then the publish row, then the feed
                        // entries, then the footer row.
                        LazyColumn(Modifier.fillMaxSize(), listState, contentPadding = PaddingValues(bottom = 16.dp)) {
                            if (tab == "home") {
                                item {
                                    // Read once into a local so the when branches smart-cast one
                                    // value.
                                    val h = home
                                    when {
                                        h != null -> Landing(h, { tab = "specialists" }, ::openToolSlug)
                                        // Retry reruns loadHome, which clears homeFailed and shows
                                        // the spinner until the answer.
                                        homeFailed -> HomeRetryRow("تعذر تحميل الصفحة الرئيسية") { loadHome() }
                                        else -> HomeLoading()
                                    }
                                }
                                item {
                                    // Uses the server's title when given, else a fixed fallback.
                                    HomeSectionTitle(home?.specialistsTitle.orEmpty().ifEmpty { "الأخصائيون" })
                                    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                        // The tile and the click are function objects: each is invoked in its item.
                                        item { AllTabItem { tab = "specialists" }.invoke(this) }
                                        // Each preview card opens that specialist through the same
                                        // SpecialistClick object the specialists tab uses.
                                        items(preview) { s -> HomePreviewCard(s, SpecialistClick(onOpenSpecialist, s)) }
                                    }
                                }
                                // Renders nothing until home data is loaded; it also uses the
                                // tools list fetched separately in the first effect.
                                item { home?.let { LandingLower(it, tools, ::openToolSlug) } }
                                item { HomeSectionTitle(home?.postsTitle.orEmpty().ifEmpty { "صوتك" }) }
                            }
                            // The publish row appears on home and sawtak but not on content, which
                            // is why head is 0 for content and counts one row for sawtak.
                            if (tab != "content") item { PublishRowItem(me.avatar, me.name, me.guest, needLogin, showComposer).invoke(this) }
                            // Each entry type gets its own card; post callbacks update the shared
                            // posts holder by id, so the same post changes in every feed tab.
                            items(shown) { e ->
                                when (e) {
                                    is FeedEntry.Post -> HomePostCard(e.post, openComments == e.post.id, me.guest, needLogin,
                                        { like(e.post) }, { openComments = if (openComments == e.post.id) null else e.post.id },
                                        { shareHomePost(context, e.post) },
                                        { n -> posts.value = posts.value.map { if (it.id == e.post.id) it.copy(comments = n) else it } })
                                    is FeedEntry.Content -> HomeContentCard(e.item) {
                                        // Content opens its URL in whatever app handles
                                        // ACTION_VIEW for it.
                                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(e.item.url)))
                                    }
                                    is FeedEntry.Tool -> HomeToolCard(e.tool.title) { openToolSlug(e.tool.id) }
                                }
                            }
                            // Footer row: loading takes precedence, then a failed page, and the
                            // empty message shows only when neither applies and the feed is empty.
                            item {
                                when {
                                    busy.value -> HomeLoading()
                                    failed.value -> HomeRetryRow("تعذر تحميل المزيد") {
                                        // Retries the next page with the same holders the
                                        // collector uses.
                                        scope.launch { loadMore(FEED_PAGE, busy, postsMore, contentMore, posts, contents, failed) }
                                    }
                                    shown.isEmpty() -> Text("لا يوجد شيء هنا بعد", Modifier.fillMaxWidth().padding(24.dp),
                                        color = ellanexTextSecondary)
                                }
                            }
                        }
                    }
                }
            }
            // Only tabs marked visible are shown; picking one also closes the search panel.
            HomeTabBar(bars.tabs.filter { it.visible }, tab) { tab = it; searchOpen = false }
        }
        // The composer closes on dismiss or after posting; a returned post is put first in posts,
        // so it tops both the sawtak and home feeds.
        if (showComposer.value) HomeOverlay({ showComposer.value = false }) {
            HomePostComposer({ showComposer.value = false }) { p ->
                showComposer.value = false
                if (p != null) posts.value = listOf(p) + posts.value
            }
        }
        // The notifications sheet closes either from the backdrop or from its own close callback.
        if (showNotifs) HomeOverlay({ showNotifs = false }) { NotificationSheet { showNotifs = false } }
    }
}

// Posts in order, with a content item and a tool after every perTool posts; content left over
// goes last once no more posts will come.
private fun buildFeed(
    posts: List<HomeApi.PostItem>, contents: List<HomeApi.ContentItem>, tools: List<HomeApi.ToolItem>, perTool: Int, postsMore: Boolean,
): List<FeedEntry> {
    // Example with perTool 3, seven posts, two content items and one tool: P1 P2 P3 C1 T1 P4 P5 P6
    // C2 P7, and nothing is left for the end.
    val out = ArrayList<FeedEntry>()
    val c = contents.iterator()
    val t = tools.iterator()
    posts.forEachIndexed { i, p ->
        out += FeedEntry.Post(p)
        // Insertion happens after each full group of perTool posts; a group with no content or
        // tool left simply gets none.
        if ((i + 1) % perTool == 0) {
            if (c.hasNext()) out += FeedEntry.Content(c.next())
            if (t.hasNext()) out += FeedEntry.Tool(t.next())
        }
    }
    // While more posts may arrive, leftover content is held back so it is not placed before posts
    // still to load.
    if (!postsMore) c.forEachRemaining { out += FeedEntry.Content(it) }
    return out
}

/**
 * Shares the post text with a fixed trailing line through the system chooser, as plain text.
 */
private fun shareHomePost(context: Context, post: HomeApi.PostItem) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, "${post.content}\n\nعبر تطبيق وعيك: https://app.example")
    }
    context.startActivity(Intent.createChooser(send, "مشاركة المنشور"))
}

/**
 * Each of avatar, search and bell is shown only when its config flag is set; the chats icon always
 * shows.
 */
@Composable
private fun HomeTopBar(
    cfg: HomeApi.TopBarCfg, me: HomeApi.Me, onAvatar: () -> Unit, onSearch: () -> Unit, onChats: () -> Unit, onBell: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The clip makes the tap area circular, and the semantics label names the avatar for
        // screen readers since the image has its own description.
        if (cfg.avatar) Box(Modifier.clip(CircleShape).clickable(onClickLabel = "الملف الشخصي", onClick = onAvatar)
            .semantics { contentDescription = "الملف الشخصي" }) { NetworkAvatar(me.avatar, me.name, 34.dp) }
        Text("وعيك", Modifier.weight(1f).padding(horizontal = 10.dp), color = ellanexTextPrimary, fontSize = 20.sp,
            fontWeight = FontWeight.Bold)
        if (cfg.search) HomeBarIcon(R.drawable.ic_search, "بحث", onSearch)
        HomeBarIcon(R.drawable.message, "المحادثات", onChats)
        if (cfg.bell) HomeBarIcon(R.drawable.ic_bell, "الإشعارات", onBell)
    }
}

@Composable
private fun HomeBarIcon(res: Int, label: String, onClick: () -> Unit) {
    // The label doubles as the icon's content description.
    IconButton(onClick) { Icon(painterResource(res), label, Modifier.size(22.dp), tint = ellanexTextPrimary) }
}

@Composable
private fun BannerStrip(b: HomeApi.Banner) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp).clip(RoundedCornerShape(12.dp))
            .background(ellanexAccent2.copy(alpha = 0.25f)).padding(10.dp)
    ) {
        Text(b.title, color = ellanexTextPrimary, fontWeight = FontWeight.Bold, fontSize = 14.sp)
        // Subtitle and code lines are skipped when empty; the title always shows.
        if (b.subtitle.isNotEmpty()) Text(b.subtitle, color = ellanexTextSecondary, fontSize = 12.sp)
        if (b.code.isNotEmpty()) Text(b.code, color = ellanexAccent, fontWeight = FontWeight.Bold, fontSize = 12.sp)
    }
}

// The tab drawables are named after the tabs' icons (ic_home, ic_users, ...).
private fun tabIcon(icon: String): Int = when (icon) {
    "users" -> R.drawable.ic_users
    "content" -> R.drawable.ic_content
    "sawtak" -> R.drawable.ic_sawtak
    "tools" -> R.drawable.ic_tools
    else -> R.drawable.ic_home
}

@Composable
private fun HomeTabBar(tabs: List<HomeApi.BarTab>, current: String, onSelect: (String) -> Unit) {
    // A fixed dark container colour, with accent colours for the selected item.
    NavigationBar(containerColor = Color(0xFF101014)) {
        for (t in tabs) {
            // An item is selected when its id equals the current tab; tabs with unknown icon names
            // fall back to the home drawable through tabIcon.
            NavigationBarItem(
                selected = t.id == current, onClick = { onSelect(t.id) },
                icon = { Icon(painterResource(tabIcon(t.icon)), null, Modifier.size(22.dp)) },
                label = { Text(t.title, fontSize = 11.sp, maxLines = 1) },
                colors = NavigationBarItemDefaults.colors(selectedIconColor = ellanexAccent, selectedTextColor = ellanexAccent,
                    unselectedIconColor = ellanexTextSecondary, unselectedTextColor = ellanexTextSecondary,
                    indicatorColor = ellanexAccent.copy(alpha = 0.12f)),
            )
        }
    }
}

@Composable
private fun HomeSectionTitle(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 18.dp, bottom = 8.dp),
        color = ellanexTextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun HomeLoading() {
    Box(Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(26.dp), color = ellanexAccent, strokeWidth = 2.dp)
    }
}

@Composable
private fun HomeRetryRow(text: String, onRetry: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f), color = EllanexError, fontSize = 14.sp)
        TextButton(onRetry) { Text("إعادة المحاولة", color = ellanexAccent) }
    }
}

@Composable
private fun HomeCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Column(
        modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).clip(RoundedCornerShape(16.dp))
            .background(ellanexGlassCard).border(1.dp, ellanexGlassBorder, RoundedCornerShape(16.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) { content() }
}

/**
 * parseColor throws on anything it cannot read, and that case falls back to the accent colour, so
 * a bad colour string from the server cannot break the showcase.
 */
private fun hexColor(hex: String): Color =
    try { Color(android.graphics.Color.parseColor(hex)) } catch (e: Exception) { ellanexAccent }

// Hero and its call to action, noor, stats, why and the tools showcase.
@Composable
private fun Landing(h: HomeApi.HomeData, onCta: () -> Unit, onTool: (String) -> Unit) {
    Column {
        HomeCard {
            Text(h.hero.title, color = ellanexTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(h.hero.subtitle, color = ellanexTextSecondary, fontSize = 14.sp)
            // The call-to-action button shows only when the hero has CTA text; it switches to the
            // specialists tab.
            if (h.hero.cta.isNotEmpty()) Button(onCta, shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ellanexAccent)) {
                Text(h.hero.cta, color = ellanexBg, fontWeight = FontWeight.Bold)
            }
        }
        HomeCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(h.noor.title, color = ellanexTextPrimary, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Spacer(Modifier.width(8.dp))
                // Dot and status text both follow noor.online.
                Box(Modifier.size(8.dp).clip(CircleShape).background(if (h.noor.online) EllanexOnlineDot else ellanexTextSecondary))
                Text(if (h.noor.online) " متصلة الآن" else " غير متصلة", color = ellanexTextSecondary, fontSize = 12.sp)
            }
            Text(h.noor.subtitle, color = ellanexTextSecondary, fontSize = 13.sp)
        }
        // Stats are optional; when present, four columns each show a number and a label from
        // stats.labels by key, falling back to the built-in label when the key is missing or
        // empty.
        h.stats?.let { st ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                for ((k, v, d) in listOf(Triple("users", st.users, "مستخدم"), Triple("specialists", st.specialists, "أخصائي"),
                    Triple("sessions", st.sessions, "جلسة"), Triple("scales", st.scales, "مقياس"))) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("$v", color = ellanexAccent, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(st.labels[k].orEmpty().ifEmpty { d }, color = ellanexTextSecondary, fontSize = 12.sp)
                    }
                }
            }
        }
        // The whole why card depends on a non-empty title; the bullet list may still be empty.
        if (h.whyTitle.isNotEmpty()) HomeCard {
            Text(h.whyTitle, color = ellanexTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            h.whyItems.forEach { Text("• $it", color = ellanexTextSecondary, fontSize = 14.sp) }
            if (h.whyClosing.isNotEmpty()) Text(h.whyClosing, color = ellanexAccentLight, fontSize = 14.sp)
        }
        // The showcase title and row show only when there are showcase items; each tile is tinted
        // from its own colour at 15% alpha.
        if (h.showcase.isNotEmpty()) {
            HomeSectionTitle(h.showcaseTitle)
            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                items(h.showcase) { t ->
                    Column(
                        Modifier.width(180.dp).clip(RoundedCornerShape(14.dp)).background(hexColor(t.color).copy(alpha = 0.15f))
                            .clickable { onTool(t.id) }.padding(12.dp)
                    ) {
                        Text(t.title, color = ellanexTextPrimary, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                        Text(t.desc, color = ellanexTextSecondary, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

// Trust, steps and the tools grid.
@Composable
private fun LandingLower(h: HomeApi.HomeData, tools: List<HomeApi.ToolItem>, onTool: (String) -> Unit) {
    Column {
        // Each trust entry is a title and description pair inside one card.
        if (h.trust.isNotEmpty()) HomeCard {
            h.trust.forEach {
                Text(it.title, color = ellanexTextPrimary, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                Text(it.desc, color = ellanexTextSecondary, fontSize = 13.sp)
            }
        }
        if (h.steps.isNotEmpty()) {
            HomeSectionTitle(h.stepsTitle)
            h.steps.forEachIndexed { i, s ->
                HomeCard {
                    // Steps are numbered from 1 by their position in the list.
                    Text("${i + 1}. ${s.title}", color = ellanexTextPrimary, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    Text(s.desc, color = ellanexTextSecondary, fontSize = 13.sp)
                }
            }
        }
        // The tools row is built from the separately fetched tools list, so it can be empty even
        // when home data loaded.
        if (tools.isNotEmpty()) {
            HomeSectionTitle(h.toolsTitle.ifEmpty { "الأدوات" })
            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(tools) { t ->
                    Text(t.title, Modifier.clip(RoundedCornerShape(12.dp)).background(Color.White.copy(alpha = 0.06f))
                        .clickable { onTool(t.id) }.padding(horizontal = 12.dp, vertical = 8.dp), color = ellanexTextPrimary, fontSize = 13.sp)
                }
            }
        }
    }
}

@Composable
private fun HomePreviewCard(s: HomeApi.SpecialistItem, onClick: () -> Unit) {
    Column(
        Modifier.width(110.dp).clip(RoundedCornerShape(16.dp)).background(ellanexGlassCard).clickable(onClick = onClick).padding(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        NetworkAvatar(s.pic, s.name, 56.dp)
        Spacer(Modifier.height(6.dp))
        Text(s.name, color = ellanexTextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Text(s.spec, color = ellanexTextSecondary, fontSize = 11.sp, maxLines = 1)
        // The rating shows only above zero, with one decimal: 4.36 becomes ★ 4.4.
        if (s.rating > 0) Text("★ %.1f".format(s.rating), color = EllanexStar, fontSize = 11.sp)
    }
}

@Composable
private fun HomePostCard(
    p: HomeApi.PostItem, commentsOpen: Boolean, guest: Boolean, onNeedLogin: () -> Unit,
    onLike: () -> Unit, onComments: () -> Unit, onShare: () -> Unit, onCommentCount: (Int) -> Unit,
) {
    HomeCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            NetworkAvatar(p.avatar, p.name, 36.dp)
            Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                // Posts with an empty name show a fixed anonymous label.
                Text(p.name.ifEmpty { "مجهول" }, color = ellanexTextPrimary, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                Text(p.timeText, color = ellanexTextSecondary, fontSize = 11.sp)
            }
            if (p.category.isNotEmpty()) Text(p.category, Modifier.clip(RoundedCornerShape(8.dp))
                .background(ellanexAccent.copy(alpha = 0.12f)).padding(horizontal = 8.dp, vertical = 3.dp), color = ellanexAccent, fontSize = 11.sp)
        }
        Text(p.content, color = ellanexTextPrimary, fontSize = 15.sp)
        // The image row is added only when the post has an image path.
        if (p.imagePath.isNotEmpty()) HomePostImage(p.imagePath)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The heart is filled and tinted when likedByMe is set; the count is the server's last
            // answer.
            HomePostAction(if (p.likedByMe) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, "إعجاب", "${p.likes}",
                if (p.likedByMe) EllanexFollowRed else ellanexTextSecondary, onLike)
            HomePostAction(Icons.Filled.ChatBubbleOutline, "التعليقات", "${p.comments}", ellanexTextSecondary, onComments)
            HomePostAction(Icons.Filled.Share, "مشاركة", "", ellanexTextSecondary, onShare)
        }
        // The comments panel sits inside the card, so opening it grows that card in place.
        if (commentsOpen) HomeCommentsPanel(p.id, guest, onNeedLogin, onCommentCount)
    }
}

@Composable
private fun HomePostAction(icon: androidx.compose.ui.graphics.vector.ImageVector, label: String, count: String, tint: Color, onClick: () -> Unit) {
    Row(Modifier.clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, label, Modifier.size(18.dp), tint = tint)
        // An empty count string hides the count, as for the share action.
        if (count.isNotEmpty()) Text(" $count", color = ellanexTextSecondary, fontSize = 13.sp)
    }
}

// A post's comments and the box to add one; a guest is sent to sign in.
@Composable
private fun HomeCommentsPanel(postId: Int, guest: Boolean, onNeedLogin: () -> Unit, onCount: (Int) -> Unit) {
    // Comments and the draft are local to the panel, so closing and reopening it reloads them and
    // clears the draft.
    val scope = rememberCoroutineScope()
    val comments = remember { mutableStateOf<List<HomeApi.PostComment>>(emptyList()) }
    val text = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    // Keyed on postId, so the list loads when the panel opens and reloads if it is reused for
    // another post.
    LaunchedEffect(postId) { comments.value = HomeApi.postComments(postId) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        comments.value.forEach { c ->
            Row {
                NetworkAvatar(c.profilePic, c.name, 26.dp)
                Column(Modifier.padding(horizontal = 8.dp)) {
                    Text(c.name, color = ellanexTextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text(c.content, color = ellanexTextPrimary, fontSize = 13.sp)
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(text.value, { text.value = it }, Modifier.weight(1f), placeholder = { Text("اكتب تعليقا...") })
            // Guests are sent to sign in; others can send only non-blank text and not while a send
            // is running, and the button is disabled while sending.
            IconButton({
                if (guest) onNeedLogin()
                else if (text.value.isNotBlank() && !sending.value) scope.launch {
                    try {
                        // Runs the submit action in this coroutine, then reports the comment
                        // list's size to the post only if the text field is empty afterwards; an
                        // exception resets sending so the user can retry.
                        SubmitPostCommentAction(postId, sending, text, comments)(this)
                        if (text.value.isEmpty()) onCount(comments.value.size)
                    } catch (e: Exception) {
                        sending.value = false
                    }
                }
            }, enabled = !sending.value) { Icon(Icons.AutoMirrored.Filled.Send, "إرسال", tint = ellanexAccent) }
        }
    }
}

// A picture from a URL (absolute, or a path on the API's host), shown once it loads.
@Composable
private fun HomePostImage(url: String) {
    val image = rememberRemoteImage(url)
    // Nothing is drawn while the image is null; once loaded it is cropped to full width and at
    // most 240 dp high.
    image?.let { Image(it, null, Modifier.fillMaxWidth().heightIn(max = 240.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop) }
}

@Composable
private fun HomeContentCard(c: HomeApi.ContentItem, onOpen: () -> Unit) {
    // The whole card opens the content; the type tag always shows, while duration, description and
    // publisher are skipped when empty.
    HomeCard(Modifier.clickable(onClick = onOpen)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(c.typeAr, Modifier.clip(RoundedCornerShape(8.dp)).background(ellanexAccent2.copy(alpha = 0.2f))
                .padding(horizontal = 8.dp, vertical = 3.dp), color = ellanexTextPrimary, fontSize = 11.sp)
            // Leading spaces separate the duration from the type tag.
            if (c.duration.isNotEmpty()) Text("  ${c.duration}", color = ellanexTextSecondary, fontSize = 11.sp)
        }
        Text(c.title, color = ellanexTextPrimary, fontWeight = FontWeight.Bold, fontSize = 15.sp)
        if (c.description.isNotEmpty()) Text(c.description, color = ellanexTextSecondary, fontSize = 13.sp, maxLines = 2)
        if (c.publisherName.isNotEmpty()) Text(c.publisherName, color = ellanexAccentLight, fontSize = 12.sp)
    }
}

@Composable
private fun HomeToolCard(title: String, onOpen: () -> Unit) {
    HomeCard(Modifier.clickable(onClick = onOpen)) {
        Text("جرّب الأداة", color = ellanexAccent, fontSize = 12.sp)
        Text(title, color = ellanexTextPrimary, fontWeight = FontWeight.Bold, fontSize = 15.sp)
    }
}

// A sheet over the screen; tapping outside it dismisses it.
@Composable
private fun HomeOverlay(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // The backdrop click has no indication, so tapping outside dims nothing further and just
    // dismisses.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f))
            .clickable(remember { MutableInteractionSource() }, null, onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The sheet covers 85% of the height; its empty clickable swallows taps so they do not
        // reach the backdrop and close the sheet.
        Box(
            Modifier.fillMaxWidth().fillMaxHeight(0.85f).clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(Color(0xFF141419)).clickable(remember { MutableInteractionSource() }, null) {}
        ) { content() }
    }
}

@Composable
private fun HomePostComposer(onDismiss: () -> Unit, onPosted: (HomeApi.PostItem?) -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The category holds the key from postCategories, not its label, and starts at the first
    // entry.
    var category by remember { mutableStateOf("general") }
    var text by remember { mutableStateOf("") }
    var anonymous by remember { mutableStateOf(false) }
    // (bytes, file name, mime) of the picked picture.
    var image by remember { mutableStateOf<Triple<ByteArray, String, String>?>(null) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // The mime type falls back to image/jpeg; the file name takes the subtype, so image/png gives
    // post.png. A missing stream or a read failure leaves image null.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) image = try {
            val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
            context.contentResolver.openInputStream(uri)?.use { Triple(it.readBytes(), "post." + mime.substringAfter('/'), mime) }
        } catch (e: Exception) { null }
    }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("منشور جديد", Modifier.weight(1f), color = ellanexTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            IconButton(onDismiss) { Icon(Icons.Filled.Close, "إغلاق", tint = ellanexTextSecondary) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Exactly one category is selected at a time, since each toggle sets the same state.
            for ((k, label) in postCategories) FilterToggle(label, category == k) { category = k }
        }
        OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth().height(140.dp), placeholder = { Text("اكتب ما تريد مشاركته...") })
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            FilterToggle("نشر باسم مجهول", anonymous) { anonymous = it }
            // This toggle ignores the new value and opens the system picker limited to images; it
            // shows as on once an image is held.
            FilterToggle(if (image == null) "إضافة صورة" else "تغيير الصورة", image != null) { pick.launch("image/*") }
        }
        // The last error stays visible until the next tap of the publish button clears it.
        err?.let { ToastBanner(true, it) }
        Button(
            onClick = {
                if (text.isBlank()) { err = "اكتب نص المنشور"; return@Button }
                busy = true
                err = null
                scope.launch {
                    try {
                        val img = image
                        // Sends the trimmed text; without a picked image the bytes are null and
                        // the name and mime are empty.
                        onPosted(HomeApi.savePost(category, text.trim(), anonymous, "", 0, "", img?.first, img?.second.orEmpty(), img?.third.orEmpty()))
                    } catch (e: Exception) {
                        // Falls back to a fixed message when the exception has none; busy is reset
                        // after either branch, so the button comes back.
                        err = e.message ?: "فشل نشر المنشور"
                    }
                    busy = false
                }
            },
            modifier = Modifier.fillMaxWidth(), enabled = !busy, shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ellanexAccent),
        ) {
            if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
            else Text("نشر", color = ellanexBg, fontWeight = FontWeight.Bold)
        }
    }
}

// Search across specialists and posts; under two characters nothing is sent.
@Composable
private fun HomeSearchPanel(onOpenSpecialist: (String) -> Unit, onClose: () -> Unit) {
    var q by remember { mutableStateOf("") }
    var hits by remember { mutableStateOf<List<HomeApi.SearchHit>>(emptyList()) }
    // Keyed on q, so each keystroke cancels the pending effect; only a query left unchanged for
    // 300 ms reaches search.
    LaunchedEffect(q) {
        delay(300)
        hits = HomeApi.search(q)
    }
    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(q, { q = it }, Modifier.fillMaxWidth().padding(horizontal = 12.dp), singleLine = true,
            placeholder = { Text("ابحث عن أخصائي أو منشور") },
            trailingIcon = { IconButton(onClose) { Icon(Icons.Filled.Close, "إغلاق البحث") } })
        // The hint shows below the field while the trimmed query is under two characters; the
        // result list below still renders whatever hits hold.
        if (q.trim().length < 2) Text("اكتب حرفين على الأقل للبحث", Modifier.padding(16.dp), color = ellanexTextSecondary)
        LazyColumn {
            items(hits) { h ->
                HomeCard(if (h.type == "specialist") Modifier.clickable { onOpenSpecialist(h.user.ifEmpty { h.id }) } else Modifier) {
                    Text(if (h.type == "specialist") "أخصائي" else "منشور", color = ellanexAccent, fontSize = 11.sp)
                    Text(h.title, color = ellanexTextPrimary, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    if (h.desc.isNotEmpty()) Text(h.desc, color = ellanexTextSecondary, fontSize = 13.sp, maxLines = 2)
                }
            }
        }
    }
}

// The tool catalogue by section; picking one opens its test in the tab.
@Composable
private fun ToolsTab(onOpen: (String) -> Unit) {
    // Null means still loading; an empty list gets its own message.
    var catalog by remember { mutableStateOf<List<HomeApi.CatalogTool>?>(null) }
    LaunchedEffect(Unit) { catalog = HomeApi.toolsCatalog() }
    val list = catalog
    LazyColumn(Modifier.fillMaxSize()) {
        when {
            list == null -> item { HomeLoading() }
            list.isEmpty() -> item { Text("لا توجد أدوات بعد", Modifier.padding(24.dp), color = ellanexTextSecondary) }
            else -> for ((section, group) in list.groupBy { it.section }) {
                // Known section keys get their own heading; any other key uses the general tools
                // heading.
                item { HomeSectionTitle(when (section) { "test" -> "المقاييس النفسية"; "3d" -> "تجارب ثلاثية الأبعاد"; else -> "الأدوات" }) }
                items(group) { t ->
                    HomeCard(Modifier.clickable { onOpen(t.slug) }) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            NetworkAvatar(t.avatar, t.title, 36.dp)
                            Text(t.title, Modifier.padding(horizontal = 10.dp), color = ellanexTextPrimary, fontSize = 15.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Specialists page by page (or trainees, searched on the server), narrowed by the server filter,
 * by online, verified and the query on the list, and sorted here.
 */
@Composable
private fun SpecialistsTab(onOpenSpecialist: (String) -> Unit, onOpenTrainees: () -> Unit) {
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateOf<List<HomeApi.SpecialistItem>>(emptyList()) }
    val hasMore = remember { mutableStateOf(true) }
    val loadingPage = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val loadFailed = remember { mutableStateOf(false) }
    val isTraineesTab = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val category = remember { mutableStateOf("") }
    val minRating = remember { mutableStateOf(0.0) }
    val priceSel = remember { mutableStateOf("") }
    val genderMode = remember { mutableStateOf("any") }
    val instantOnly = remember { mutableStateOf(false) }
    val onlineOnly = remember { mutableStateOf(false) }
    val verifiedOnly = remember { mutableStateOf(false) }
    val sortOpen = remember { mutableStateOf(false) }
    val sort = remember { mutableStateOf(SpecSort.Rating) }
    val listState = rememberLazyListState()
    // Read once per composition so the UI, the server filter and the effect keys agree on the
    // mode.
    val trainees = isTraineesTab.value
    // Built from the server-side filter values each composition; a change in any of them changes
    // the effect key below.
    val serverFilter = HomeApi.SpecFilter(category.value, minRating.value, priceSel.value, genderMode.value, instantOnly.value)
    // The query goes to the server only in trainees mode; for specialists it filters the loaded
    // list locally.
    val serverQuery = if (trainees) query.value.trim() else ""
    // Derived, so the paging trigger below reads the list as it is now, not as last composed.
    val shown by remember {
        derivedStateOf {
            // Trainees are not filtered by the query here since the server already searched them;
            // specialists match on name or specialty, ignoring case.
            val q = query.value.trim()
            items.value.filter {
                (!onlineOnly.value || it.online) && (!verifiedOnly.value || it.verified) &&
                    (isTraineesTab.value || q.isEmpty() || it.name.contains(q, true) || it.spec.contains(q, true))
            }.let { l ->
                when (sort.value) {
                    SpecSort.Rating -> l.sortedByDescending { it.rating }
                    // Experience is a string; a value that does not parse as an integer sorts as
                    // 0.
                    SpecSort.Experience -> l.sortedByDescending { it.experience.toIntOrNull() ?: 0 }
                    // Name sorting uses plain string order of the names.
                    SpecSort.Name -> l.sortedBy { it.name }
                }
            }
        }
    }
    // Rebuilt each composition with the current holders and filter, so loader.load() in the
    // collector and the retry row pages with the settings on screen.
    val loader = SpecPageLoader(SPEC_PAGE, serverFilter, loadingPage, loadFailed, loadingMore, isTraineesTab, items, query, hasMore)
    // A new filter, mode or trainee search starts over; then the end of the list loads the next page.
    LaunchedEffect(serverFilter, trainees, serverQuery) {
        // Only trainee searches wait 400 ms first, so typing restarts the effect instead of firing
        // a request per keystroke.
        if (serverQuery.isNotEmpty()) delay(400)
        // Loads the first page for the current filter and mode before the collector starts, so the
        // trigger does not fire on an empty list.
        loadPage(SPEC_PAGE, serverFilter, loadingPage, loadFailed, loadingMore, isTraineesTab, items, query, hasMore, true)
        // Pairing nearEnd with the item count makes the flow emit again after a page arrives while
        // the user is still at the end, so loading continues until the list fills the screen or
        // runs out.
        snapshotFlow {
            val info = listState.layoutInfo
            // Until the list is laid out with the cards shown (three rows above them, one below),
            // its last row is not the end of the list.
            val laidOut = info.totalItemsCount >= shown.size + 4
            (laidOut && (info.visibleItemsInfo.lastOrNull()?.index ?: 0) >= info.totalItemsCount - 3) to items.value.size
        }.collect { (nearEnd, _) -> if (nearEnd) loader.load() }
    }
    LazyColumn(Modifier.fillMaxSize(), listState, contentPadding = PaddingValues(bottom = 16.dp)) {
        item {
            Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Switching mode changes the trainees key of the effect, which reloads from the
                // first page.
                FilterToggle("الأخصائيون", !trainees) { isTraineesTab.value = false }
                FilterToggle("المتدربون", trainees) { isTraineesTab.value = true }
                // The trainee program link shows only in trainees mode.
                if (trainees) TextButton(onOpenTrainees) { Text("برنامج المتدربين", color = ellanexAccentLight, fontSize = 13.sp) }
            }
        }
        item {
            // In specialists mode typing only refilters the loaded cards; in trainees mode it
            // changes serverQuery and restarts the load.
            OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp), singleLine = true,
                placeholder = { Text(if (trainees) "ابحث عن متدرب" else "ابحث بالاسم أو التخصص") })
        }
        item {
            LazyRow(Modifier.padding(vertical = 8.dp), contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Server filters show only for specialists; online, verified and sort apply in
                // both modes since they work on the loaded list.
                if (!trainees) {
                    item { with(CategoryFilterItemContent(category)) { Content() } }
                    item { with(SpecRatingFilter(minRating)) { invoke() } }
                    item { with(SpecPriceFilter(priceSel)) { invoke() } }
                    item { with(SpecGenderFilter(genderMode)) { invoke() } }
                    item { with(SpecInstantOnlyFilter(instantOnly)) { invoke() } }
                }
                item { with(SpecOnlineOnlyFilter(onlineOnly)) { invoke() } }
                item { with(SpecVerifiedOnlyFilter(verifiedOnly)) { invoke() } }
                item { with(SortItemContent(sortOpen, sort)) { Content() } }
            }
        }
        // Spinner row for a first-page load, placed above the cards.
        if (loadingPage.value) item { HomeLoading() }
        items(shown) { s -> HomeSpecialistCard(s, SpecialistClick(onOpenSpecialist, s)) }
        item {
            when {
                loadingMore.value -> HomeLoading()
                // With nothing loaded, retry reloads the first page; otherwise it asks the loader
                // for the next page. Clearing loadFailed first replaces the retry row right away.
                loadFailed.value -> HomeRetryRow(if (items.value.isEmpty()) "تعذر تحميل القائمة" else "تعذر تحميل المزيد") {
                    loadFailed.value = false
                    scope.launch {
                        if (items.value.isEmpty()) loadPage(SPEC_PAGE, serverFilter, loadingPage, loadFailed, loadingMore,
                            isTraineesTab, items, query, hasMore, true)
                        else loader.load()
                    }
                }
                // The no-results text waits until the first page is not loading, so it does not
                // flash before results arrive.
                !loadingPage.value && shown.isEmpty() -> Text("لا توجد نتائج مطابقة", Modifier.padding(24.dp), color = ellanexTextSecondary)
            }
        }
    }
}

@Composable
private fun HomeSpecialistCard(s: HomeApi.SpecialistItem, onClick: () -> Unit) {
    HomeCard(Modifier.clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box {
                NetworkAvatar(s.pic, s.name, 52.dp)
                // The online dot sits on the avatar's bottom end corner.
                if (s.online) Box(Modifier.size(12.dp).clip(CircleShape).background(EllanexOnlineDot).align(Alignment.BottomEnd))
            }
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(s.name, color = ellanexTextPrimary, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                    if (s.verified) Icon(Icons.Filled.Verified, "موثّق", Modifier.padding(start = 4.dp).size(16.dp), tint = ellanexAccent)
                }
                if (s.spec.isNotEmpty()) Text(s.spec, color = ellanexTextSecondary, fontSize = 13.sp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Shows the rating with one decimal and the count of ratings, so rating 4.5
                    // with 12 ratings reads ★ 4.5 (12).
                    Text("★ %.1f (%d)".format(s.rating, s.ratingCount), color = EllanexStar, fontSize = 12.sp)
                    if (s.instantBadge) Text("  ⚡ متاح فورا", color = EllanexSuccess, fontSize = 12.sp)
                }
                // The price line shows only when the label is non-empty.
                s.priceEgpLabel.takeIf { it.isNotEmpty() }?.let { Text(it, color = ellanexAccentLight, fontSize = 12.sp) }
            }
        }
    }
}
