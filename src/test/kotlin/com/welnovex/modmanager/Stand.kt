package com.welnovex.modmanager

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welnovex.modmanager.stub.ShopServer
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

// Test helpers: the app's context, the stand-in shop and waiting for the model's workers.

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Runs the main looper, delayed posts included, until [done] holds while the workers run. */
fun until(seconds: Int = 30, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        Thread.sleep(20)
    }
}

/** Runs the main looper for [ms] of real time, for answers that should not come. */
fun settle(ms: Long = 1500) {
    val end = System.currentTimeMillis() + ms
    until { System.currentTimeMillis() > end }
}

/** The stand-in started on a copy of its data with shop.json changed by [change]. */
fun shopWith(change: (JSONObject) -> Unit): ShopServer {
    val dir = Files.createTempDirectory("shop").toFile()
    ShopServer.DATA.copyRecursively(dir)
    val f = File(dir, "shop.json")
    f.writeText(JSONObject(f.readText()).also(change).toString())
    return ShopServer.start(dir)
}

/** A paid forum account (and VIP when [vip]); only tests hand the stand-in one. */
fun paidShop(vip: Boolean = true) = shopWith {
    it.getJSONObject("account").getJSONObject("forum").put("paid", true).put("vip", vip)
}

/** The model as MainActivity makes it, started with a session of [shop] (null: signed out). */
fun model(shop: ShopServer?, game: Boolean = true): AppModel {
    if (game) gameDir()
    if (shop != null) Store(app).token = shop.token()
    return AppModel(app).also { it.start(); if (shop != null) until { it.items.isNotEmpty() && it.access != null } }
}

/** Tanks Blitz's data folder on Robolectric's external storage. */
fun gameDir(): File = File(Access.root("com.tanksblitz")).apply { mkdirs() }

fun entry(m: AppModel, id: Long): JSONObject = m.allItems().first { it.optLong("id") == id }

/** Runs the card action [kind] of catalog entry [id] and waits for its job to end. */
fun act(m: AppModel, id: Long, kind: String): AppModel.Job {
    val e = entry(m, id)
    m.act(e, Catalog.actionsFor(e, m.game, m.mods[id.toString()], m.off[id.toString()]).first { it.kind == kind })
    until { m.job?.result != null }
    return m.job!!.also { m.closeJob(); m.access = null; m.refreshAccess(); until { m.access != null } }
}

/** Addresses the app opened, oldest first. */
fun opened(): List<String> = generateSequence { shadowOf(app).nextStartedActivity }.map { it.dataString ?: it.action ?: "" }.toList().reversed()

/** MainActivity as Android starts it, with the model it made. */
fun launch(): Pair<ActivityScenario<MainActivity>, AppModel> {
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    var model: AppModel? = null
    scenario.onActivity {
        model = MainActivity::class.java.getDeclaredField("model").apply { isAccessible = true }.get(it) as AppModel
    }
    return scenario to model!!
}

fun ComposeTestRule.shows(text: String) = waitUntil(20_000) {
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}
