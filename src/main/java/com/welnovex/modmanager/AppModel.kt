/*
 * Keeps the launcher's screen state as Compose observable fields and turns user actions into
 * background work. Most actions go through bg, which runs work on a cached thread pool and posts
 * the result or the error to the main looper, so Compose state is set from the main thread. runJob
 * adds a Job record with live progress on top of bg. Worker threads that need the user (variant
 * choice, conflicts between build mods) publish a question field and poll a volatile answer until
 * the screen replies or cancelJob is set. The token, game, own mods and builds are mirrored into
 * Store whenever they change.
 */
package com.welnovex.modmanager

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.concurrent.Executors
import java.util.zip.ZipFile
import org.json.JSONObject

// Holds the app's Compose state. Network and file work runs on a background
// pool and every result is posted back to the main thread.
class AppModel(private val app: Context) {

    /**
     * Persistent settings: the token decides the first screen and the client's credentials, and
     * game, status, sort, own mods and builds are read from it when the model is built.
     */
    val store = Store(app)
    /**
     * A cached pool grows as needed, so workers parked in askVariant or the conflict wait each
     * hold one thread while other requests still get threads.
     */
    private val pool = Executors.newCachedThreadPool()
    /**
     * Main-looper handler: every bg result, every worker progress update and every delayed login
     * poll goes through it.
     */
    private val ui = Handler(Looper.getMainLooper())

    /**
     * Swapped for a fresh client on logout; load and loadBuildCatalog return early while its token
     * is empty.
     */
    private var client = newClient()

    /**
     * A saved token skips the login screen; an expired one is caught later through Unauthorized in
     * onError.
     */
    var screen by mutableStateOf(if (store.token.isEmpty()) Screen.LOGIN else Screen.MAIN)
    var me by mutableStateOf<JSONObject?>(null)
    var items by mutableStateOf<List<JSONObject>>(emptyList())
    var game by mutableStateOf(store.game)
    var query by mutableStateOf("")
    /**
     * Reset to 0 on every game change; addOwn sets -1, the category_id that ownEntries gives own
     * mods, so a new mod is shown at once.
     */
    var category by mutableStateOf(0L)
    var status by mutableStateOf(store.status)
    var sort by mutableStateOf(store.sort)
    /**
     * Set by load, startManual and manualPicked; onError clears it, so a failed request never
     * leaves the spinner on.
     */
    var busy by mutableStateOf(false)
    var message by mutableStateOf("")

    /**
     * Empty while no login is in progress; startLogin sets it and cancelLogin clears it.
     */
    var loginKind by mutableStateOf("")
    var loginCode by mutableStateOf("")
    /**
     * Login generation: startLogin and cancelLogin both bump it, and every callback compares its
     * captured value, so replies from an older attempt are dropped.
     */
    private var loginRun = 0

    /**
     * Text of the last UpgradeRequired error, shown on the upgrade screen.
     */
    var upgradeText by mutableStateOf("")

    /**
     * Null until refreshAccess answers; selectGame resets it, and load asks again when it is still
     * null.
     */
    var access by mutableStateOf<AccessStatus?>(null)
    /**
     * Own mods as saved in the store, passed through Builds.cleanOwn before use.
     */
    var own by mutableStateOf(Builds.cleanOwn(store.ownJson))

    var details by mutableStateOf<DetailsState?>(null)

    /**
     * Installed mods from the installer, keyed by string; cleared on game change and refilled by
     * refreshAccess.
     */
    var mods by mutableStateOf<Map<String, ModInfo>>(emptyMap())
    /**
     * Disabled mods kept by the installer, handled like mods.
     */
    var off by mutableStateOf<Map<String, ModInfo>>(emptyMap())
    /**
     * Null hides the job dialog; each progress update swaps in a whole new Job.
     */
    var job by mutableStateOf<Job?>(null)
    var manual by mutableStateOf<ManualState?>(null)
    /**
     * Written on the main thread and read by worker loops through Options.cancel, hence volatile;
     * runJob, startManual and gameWithMods reset it before work starts.
     */
    @Volatile private var cancelJob = false

    // Asked from a worker thread: the worker waits until the screen answers
    // or the job is cancelled.
    class VariantAsk(val title: String, val variants: List<Flows.Variant>)
    /**
     * Non-null only while a worker waits in askVariant; answerVariant and a cancel both clear it.
     */
    var variantAsk by mutableStateOf<VariantAsk?>(null)
    /**
     * answerVariant writes the answer before setting variantDone, so once the worker sees done, it
     * also sees the answer.
     */
    @Volatile private var variantAnswer: String? = null
    @Volatile private var variantDone = false

    // State of a manual install: the expected files and the ones matched so far.
    class ManualState(
        val entry: JSONObject,
        val set: Manual.Set,
        val found: Map<Int, File> = emptyMap(),
        val note: String = "",
    )

    // Callbacks the activity plugs in to open the system pickers.
    var pickFiles: () -> Unit = {}
    /**
     * Set by the activity; exportKey and importKey receive the picked file.
     */
    var saveKeyFile: () -> Unit = {}
    var loadKeyFile: () -> Unit = {}
    /**
     * Every change goes through saveBuilds or forgetOwn, which write the store and this state
     * together.
     */
    var builds by mutableStateOf(Builds.clean(store.buildsJson))
    /**
     * Id of the build open in the editor; empty shows the list.
     */
    var openBuild by mutableStateOf("")
    // Asked from the worker thread, answered from the screen, like askVariant.
    var conflictAsk by mutableStateOf<String?>(null)
    /**
     * Null means not answered yet; the worker clears it before each question, and answerConflict
     * sets it.
     */
    @Volatile private var conflictAnswer: Boolean? = null
    var pickOwn: () -> Unit = {}
    var pickApk: () -> Unit = {}

    /**
     * Release found by checkUpdate; applyUpdate does nothing while it is null.
     */
    var update by mutableStateOf<Release?>(null)
    var updateStage by mutableStateOf("")
    /**
     * Fraction from 0 to 1, computed as done / total in the download callback.
     */
    var updateProgress by mutableStateOf(0f)

    /**
     * Set by refreshGame: whether the installed game is the modded build and whether a saved
     * original exists.
     */
    var modded by mutableStateOf(false)
    var hasOriginal by mutableStateOf(false)
    // What the confirmation dialog asks: "build", "update", anything else restores the original.
    var confirm by mutableStateOf<String?>(null)

    /**
     * Rebuilds and swaps the game APK; a non-null stage() means a switch is waiting for system
     * dialogs or a resume.
     */
    private val sw = GameSwitch(app, store)

    // Build that a newly added own mod goes into; empty for none.
    var ownTarget by mutableStateOf("")
    // Store catalogs offered to builds, cached per game.
    var buildCatalogs by mutableStateOf<Map<String, List<JSONObject>>>(emptyMap())
    /**
     * Game whose catalog is being fetched, empty when none; a second request for the same game is
     * skipped while it is set.
     */
    var buildCatalogLoading by mutableStateOf("")

    /**
     * Immutable snapshot of a running or finished job; step and steps are filled only by
     * stepReport during APK switching.
     */
    class Job(
        val title: String,
        val stage: String = "",
        val done: Long = 0,
        val total: Long = 0,
        val result: String? = null,      // set once the work has finished
        val failed: Boolean = false,
        val step: Int = 0,
        val steps: Int = 0,
    )

    /**
     * Reads store.token at call time, so after logoutLocal clears the token the new client carries
     * none.
     */
    private fun newClient() = ApiClient(API, store.token, VERSION, Build.MODEL)

    /**
     * Keeps the games from Catalog.PACKAGES that have at least one package installed.
     */
    fun installedGames(): List<String> =
        Catalog.PACKAGES.keys.filter { installedPackage(it) != null }

    /**
     * First known package of the game that the package manager resolves, or null if none is
     * installed.
     */
    private fun installedPackage(g: String): String? =
        Catalog.packagesFor(g).firstOrNull {
            try {
                @Suppress("DEPRECATION")
                app.packageManager.getPackageInfo(it, 0)
                // getPackageInfo throws NameNotFoundException for a missing package, so getting
                // past the call means it is installed.
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }

    /**
     * The installer only gets the package names of the game selected now.
     */
    private fun installerFor(files: FileAccess) =
        ModInstaller(files, Catalog.packagesFor(game).toSet())

    // Runs work off the main thread, then delivers the result back on it.
    private fun <T> bg(work: () -> T, ok: (T) -> Unit, fail: (Throwable) -> Unit = ::onError) {
        pool.execute {
            // runCatching catches any Throwable, so a crash in work still reaches fail on the main
            // thread.
            val result = runCatching(work)
            ui.post { result.fold(ok, fail) }
        }
    }

    /**
     * Three outcomes: UpgradeRequired switches to the upgrade screen, Unauthorized logs out
     * locally, anything else is shown as a message.
     */
    private fun onError(e: Throwable) {
        busy = false
        when (e) {
            is UpgradeRequired -> {
                upgradeText = e.message ?: ""
                screen = Screen.UPGRADE
                // The upgrade screen needs a release to offer, so a fresh check starts here.
                checkUpdate()
            }
            is Unauthorized -> { logoutLocal(); message = "Нужно войти заново." }
            else -> message = e.message ?: "Что-то пошло не так."
        }
    }

    fun open(url: String) {
        // The context is not an Activity, so Android needs FLAG_ACTIVITY_NEW_TASK to start the
        // viewer.
        app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun startLogin(kind: String) {
        // The code is made on the device; the server gets it with the device hash, and the screen
        // shows the confirm code derived from it.
        val code = ApiClient.newCode()
        // Capture this attempt's generation before any async work.
        val run = ++loginRun
        loginKind = kind
        loginCode = Signing.confirmCode(code)
        message = ""
        bg({ client.startLogin(kind, code, store.deviceHash()) }, {
            // A login cancelled or restarted meanwhile opens no page.
            if (run != loginRun) return@bg
            open(Hosts.loginUrl(kind, code))
            poll(code, run)
        }, {
            loginKind = ""
            onError(it)
        })
    }

    fun cancelLogin() {
        // Any poll or start callback still in flight now holds an older run and stops.
        loginRun++
        loginKind = ""
        loginCode = ""
    }

    /**
     * Each call makes one request and, while the status is not ok, schedules the next one 2000 ms
     * later on the main thread; tries 0 to 300 give 301 requests before the timeout.
     */
    private fun poll(code: String, run: Int, tries: Int = 0) {
        // Checked both before and after the request, so cancelling during a request stops the
        // loop.
        if (run != loginRun) return
        if (tries > 300) { // about ten minutes of patience
            cancelLogin()
            message = "Время на подтверждение вышло. Попробуйте ещё раз."
            return
        }
        bg({ client.pollLogin(code) }, {
            if (run != loginRun) return@bg
            if (it.optString("status") == "ok") {
                cancelLogin()
                // The token is copied into the store only if the client actually received one.
                if (client.token.isNotEmpty()) store.token = client.token
                screen = Screen.MAIN
                // cancelLogin above clears loginKind and loginCode and ends the poll loop before
                // the main screen loads.
                load()
            } else {
                ui.postDelayed({ poll(code, run, tries + 1) }, 2000)
            }
        }, {
            if (run != loginRun) return@bg
            cancelLogin()
            onError(it)
        })
    }

    /**
     * The token is cleared first because newClient reads it; the old client object is dropped with
     * it.
     */
    private fun logoutLocal() {
        store.token = ""
        client = newClient()
        me = null
        items = emptyList()
        buildCatalogs = emptyMap()
        screen = Screen.LOGIN
    }

    fun logout() {
        // The old client is captured before logoutLocal replaces it, so the server logout still
        // carries the old token.
        val c = client
        pool.execute { c.logout() }
        logoutLocal()
    }

    // ---- initial load ----

    fun start() {
        // The update check runs even when nobody is logged in.
        checkUpdate()
        if (store.token.isEmpty()) return
        if (game.isEmpty()) {
            // With no saved game, the first installed one is picked, else "tb"; reload is off
            // because load runs right after.
            selectGame(installedGames().firstOrNull() ?: "tb", reload = false)
        }
        load(rotate = true)
    }

    /**
     * Resets everything tied to the previous game, then refreshAccess refills access, mods and
     * off.
     */
    fun selectGame(g: String, reload: Boolean = true) {
        game = g
        store.game = g
        category = 0
        access = null
        mods = emptyMap()
        off = emptyMap()
        refreshAccess()
        if (reload) load()
    }

    /**
     * Fetches the profile, then the catalog for the game captured at call time; with rotate it
     * also swaps the token for a refreshed one.
     */
    fun load(rotate: Boolean = false) {
        if (client.token.isEmpty()) return
        busy = true
        message = ""
        val g = game
        bg({
            val me = client.me()
            if (rotate) {
                // An ApiException from refresh is swallowed, so the old token stays in use and
                // loading goes on.
                try {
                    store.token = client.refresh()
                } catch (e: ApiException) {
                }
            }
            me to client.catalog(g, "android")
        }, { (me, catalog) ->
            busy = false
            // Cached build catalogs are dropped, so build screens fetch them again after each
            // reload.
            buildCatalogs = emptyMap()
            this.me = me
            // A response without an items array gives an empty list.
            items = catalog.optJSONArray("items")?.let { a ->
                (0 until a.length()).map { a.getJSONObject(it) }
            } ?: emptyList()
            if (access == null) refreshAccess()
        })
    }

    fun toast(text: String) {
        message = text
    }

    // ---- game tab ----

    // Package of the current game: the installed one, else the first known.
    fun pkg(): String? = installedPackage(game)
        ?: Catalog.packagesFor(game).firstOrNull()

    /**
     * Without a package for the game nothing happens; otherwise one worker reads the access status
     * and, only when ready, both mod maps.
     */
    fun refreshAccess() {
        val pkgName = pkg() ?: return
        bg({
            val current = Access.status(app, pkgName)
            // Not ready: return the status with empty maps and skip the installer.
            if (!current.ready) return@bg Triple(current, emptyMap<String, ModInfo>(), emptyMap<String, ModInfo>())
            // A ready status is the case in which the files handle is used here.
            val installer = installerFor(Access.files(app, pkgName)!!)
            Triple(current, installer.installed(), installer.disabledMods())
        }, { (current, installed, disabled) ->
            access = current
            mods = installed
            off = disabled
            // Access and mods are set before refreshGame runs its own check.
            refreshGame()
        }, {
            // A failure becomes a NONE status carrying the error text, so the game tab shows why.
            access = AccessStatus(AccessKind.NONE, false, errorText(it))
        })
    }

    // Looks for a newer launcher; downloading waits for applyUpdate.
    fun checkUpdate() {
        bg({
            // An UpdateException becomes null, meaning no update; any other error goes to onError.
            try {
                Updater.check(API, VERSION)
            } catch (e: UpdateException) {
                null
            }
        }, {
            // Only a found release replaces update, so a later empty check never hides an offer.
            if (it != null) update = it
        })
    }

    fun applyUpdate() {
        val release = update ?: return
        // Guards against a second tap starting another download; the flag is volatile and cleared
        // by both outcomes.
        if (updating) return
        // Without install permission the settings page is opened and the user has to tap again;
        // nothing is downloaded.
        if (!sw.canInstallPackages()) {
            updateStage = "Разрешите ModManager устанавливать приложения (откроется настройка) и нажмите «Обновить» снова."
            sw.openInstallSettings()
            return
        }
        updating = true
        updateStage = "Скачиваем…"
        updateProgress = 0f
        bg({
            // One fixed file in the cache directory, overwritten by each download.
            val file = File(app.cacheDir, "update.apk")
            Updater.download(API, release, file, { done, total ->
                ui.post { updateProgress = done.toFloat() / total }
            })
            // Posted before the system install dialog opens, so the user sees this line while
            // deciding.
            ui.post { updateStage = "Проверено. Подтвердите установку в окне Android." }
            Packages.installWithDialog(app, file)
        }, {
            updating = false
        }, {
            updating = false
            updateStage = errorText(it)
        })
    }

    @Volatile private var updating = false

    // ---- own mods and builds ----

    fun vip(): Boolean = Catalog.canAddOwn(me)

    fun canBuild(): Boolean = Catalog.canBuild(me)

    // Own mods shaped like catalog entries.
    private fun ownEntries(): List<JSONObject> {
        // Non-VIP users see no own mods, even if some were saved before.
        if (!vip()) return emptyList()
        return own.map { mod ->
            JSONObject().apply {
                put("id", mod.id)
                put("title", mod.title)
                // "own" sends install to installOwn, and openDetails skips it because it has no
                // store page.
                put("access", "own")
                // Tells the list whether the file is still on the phone.
                put("local", File(mod.path).isFile)
                put("can_install", true)
                put("category", "Свои моды")
                // -1 matches the category that addOwn selects after adding a mod.
                put("category_id", -1)
                put("category_lft", 1)
                put("category_depth", 0)
                put("version", "свой файл")
            }
        }
    }

    /**
     * Own mods always come first; listItems applies the search filter on top of the same order.
     */
    fun allItems(): List<JSONObject> = ownEntries() + items

    fun listItems(): List<JSONObject> =
        (ownEntries() + items).filter { Catalog.matches(it, query) }

    /**
     * Memory and store are written together, so own survives a restart.
     */
    private fun saveOwn(list: List<OwnMod>) {
        own = list
        store.ownJson = Builds.ownToJson(list)
    }

    // Adds an own mod and puts it straight into the given build.
    fun addOwnToBuild(buildId: String) {
        // ownTarget is read and cleared by addOwn's success callback.
        ownTarget = buildId
        addOwnClicked()
    }

    fun addOwnClicked() {
        // Until load has filled me, vip() cannot be decided, so the user is asked to retry.
        if (me == null) {
            message = "Список ещё загружается: подождите секунду и нажмите снова."
            return
        }
        if (!vip()) {
            // The message names the forum role the user has now, or says there is none.
            val forum = Catalog.roleText(me?.optJSONObject("forum"))
            message = "Свои моды может ставить VIP. Роль VIP оформляется на форуме, " +
                "а пока можно ставить файлы с форума. Вы вошли: " +
                forum.ifEmpty { "на форум не вошли" } + "."
            return
        }
        pickOwn()
    }

    fun addOwn(uri: Uri) {
        bg({
            // The display name comes from the content provider; "mod.zip" is used if it is
            // missing.
            val name = app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
                ?: "mod.zip"
            val dir = File(app.filesDir, "own")
            dir.mkdirs()
            // A millisecond prefix keeps two picks of the same name apart; "My Mod (v2).zip"
            // becomes "<millis>_My Mod _v2_.zip".
            val target = File(dir, System.currentTimeMillis().toString() + "_" +
                name.replace(Regex("[^\\w.\\- ]"), "_"))
            // A null input stream means the provider gave nothing to read.
            app.contentResolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { input.copyTo(it, 65536) }
            } ?: throw InstallException("Не удалось прочитать файл.")
            // Files that are not ZIP are rejected right away.
            try {
                // Opening and closing ZipFile only checks that the archive can be parsed.
                ZipFile(target).close()
            } catch (e: Exception) {
                target.delete()
                throw InstallException("Это не ZIP-архив: приложение ставит только ZIP.")
            }
            // Title is the name without its last extension, at most 200 characters.
            OwnMod(target.path, name.substringBeforeLast('.').take(200))
        }, { mod ->
            saveOwn(own + mod)
            val target = ownTarget
            // Cleared before use, so the next add without a build target goes to the list.
            ownTarget = ""
            if (target.isNotEmpty()) {
                withBuild(target) { list ->
                    if (list.none { it.id == mod.id } && list.size < Builds.MAX_BUILD_MODS)
                        list.add(SavedMod(mod.id, mod.title, mod.path))
                }
                message = "Свой мод «${mod.title}» добавлен в сборку."
            } else {
                category = -1
                // The search is cleared as well, so the new mod isn't hidden by an old query.
                query = ""
                message = "Мод добавлен: он в рубрике «Свои моды». " +
                    "Нажмите «Установить» у него (нужен доступ к папке игры)."
            }
        })
    }

    private fun installOwn(entry: JSONObject) {
        // An id no longer among own mods makes this return without a job.
        val mod = own.firstOrNull { it.id == entry.optLong("id") } ?: return
        runJob("Установка: " + mod.title) { installer, report ->
            report("Проверяем и устанавливаем…", 0, 0)
            val archive = File(mod.path)
            // The archive length goes into Meta as its size.
            val stats = Flows.installArchives(installer, listOf(archive),
                Meta(mod.id, mod.title, "свой файл", archive.length(), ""),
                Flows.Options(cancel = { cancelJob }))
            "Установлено: ${stats.files} файл(ов)" + if (stats.replaced > 0)
                ", заменено ${stats.replaced} (оригиналы сохранены)." else "."
        }
    }

    private fun forgetOwn(entry: JSONObject) {
        // Deletes the copied file, drops the mod and strips it from every build that holds it.
        val id = entry.optLong("id")
        own.firstOrNull { it.id == id }?.let { File(it.path).delete() }
        saveOwn(own.filter { it.id != id })
        val cleaned = builds.map { b ->
            SavedBuild(b.id, b.name, b.game, b.mods.filter { it.id != id }.toMutableList())
        }
        // The store is written before state, with the same list.
        store.buildsJson = Builds.toJson(cleaned)
        builds = cleaned
    }

    private fun saveBuilds(list: List<SavedBuild>) {
        builds = list
        store.buildsJson = Builds.toJson(list)
    }

    fun openBuilds() {
        if (!canBuild()) {
            message = "Свои сборки доступны с платной ролью или VIP. " +
                "Роль оформляется на форуме в разделе «Повышения»."
            return
        }
        screen = Screen.BUILDS
        openBuild = ""
    }

    fun closeBuilds() {
        screen = Screen.MAIN
    }

    // Creates a build and opens it for editing.
    fun createBuild(name: String, forGame: String) {
        // Blank names are ignored; newBuild gets the current list, then the editor opens on the
        // new build.
        if (name.isBlank()) return
        val build = Builds.newBuild(builds, name, forGame)
        saveBuilds(builds + build)
        editBuild(build.id)
    }

    // Mods a build can choose from: own mods plus the store catalog of its game.
    fun buildCandidates(g: String): List<JSONObject> {
        val own = ownEntries()
        // Prefers the cached catalog of that game; without one, the loaded catalog is reused only
        // if it is the current game.
        val storeMods = buildCatalogs[g] ?: if (g == game) items else emptyList()
        return own + storeMods
    }

    /**
     * Ready when a cached catalog exists or the game is the current one with loaded items.
     */
    fun buildCatalogReady(g: String): Boolean = buildCatalogs.containsKey(g) || g == game && items.isNotEmpty()

    private fun loadBuildCatalog(g: String, force: Boolean = false) {
        if (g.isEmpty() || client.token.isEmpty()) return
        // Reads as (!force && cached) || loading this game, so even force waits while the same
        // game is loading.
        if (!force && buildCatalogs.containsKey(g) || buildCatalogLoading == g) return
        buildCatalogLoading = g
        bg({ client.catalog(g, "android") }, {
            buildCatalogLoading = ""
            // Adds or replaces this game's entry and keeps the other games' catalogs.
            buildCatalogs = buildCatalogs + (g to (it.optJSONArray("items")?.let { a ->
                (0 until a.length()).map { i -> a.getJSONObject(i) }
            } ?: emptyList()))
        }, {
            buildCatalogLoading = ""
            onError(it)
        })
    }

    fun editBuild(id: String) {
        openBuild = id
        // A build without a game, or an unknown id, loads no catalog.
        builds.firstOrNull { it.id == id }?.game?.let { loadBuildCatalog(it) }
    }

    fun setBuildGame(id: String, g: String) {
        // Changing the game keeps the mod list as it is; the new game's catalog is fetched for the
        // editor.
        saveBuilds(builds.map { if (it.id == id) SavedBuild(it.id, it.name, g, it.mods.toMutableList()) else it })
        loadBuildCatalog(g)
    }

    fun deleteBuild(id: String) {
        saveBuilds(builds.filter { it.id != id })
        // Closes the editor if it showed the deleted build.
        if (openBuild == id) openBuild = ""
    }

    /**
     * Copies the mod list of the build with this id, lets change edit the copy, and saves every
     * build; other builds are passed through unchanged.
     */
    private fun withBuild(id: String, change: (MutableList<SavedMod>) -> Unit) {
        saveBuilds(builds.map { b ->
            if (b.id != id) return@map b
            val list = b.mods.toMutableList()
            change(list)
            SavedBuild(b.id, b.name, b.game, list)
        })
    }

    fun addToBuild(id: String, entry: JSONObject) {
        val modId = entry.optLong("id")
        // Only own mods get a local path; store mods keep null and are downloaded when the build
        // runs.
        val local = own.firstOrNull { it.id == modId }?.path
        withBuild(id) { list ->
            if (list.none { it.id == modId } && list.size < Builds.MAX_BUILD_MODS)
                list.add(SavedMod(modId, entry.optString("title"), local))
        }
    }

    fun removeFromBuild(id: String, modId: Long) {
        withBuild(id) { list -> list.removeAll { it.id == modId } }
    }

    fun moveInBuild(id: String, modId: Long, delta: Int) {
        withBuild(id) { list ->
            val pos = list.indexOfFirst { it.id == modId }
            val to = pos + delta
            if (pos >= 0 && to in list.indices) list.add(to, list.removeAt(pos))
        }
    }

    fun answerConflict(ok: Boolean) {
        // The answer is written before the question is hidden; the waiting worker only reads
        // conflictAnswer.
        conflictAnswer = ok
        conflictAsk = null
    }

    // Dry run of a build: downloads and checks every archive without writing to the game.
    fun checkBuild(b: SavedBuild) {
        // A build for another game first switches the game and returns; the user has to start
        // again once access is checked.
        if (b.game.isNotEmpty() && b.game != game) {
            selectGame(b.game, reload = false)
            screen = Screen.MAIN
            message = "Сборка «${b.name}» для ${Catalog.GAMES[b.game]}: игра переключена, нажмите «Проверить» ещё раз."
            return
        }
        // The local file is kept only if it still exists, so a deleted own mod shows up as null
        // next to a non-null saved path.
        val items = b.mods.map { BuildItem(it.id, it.title, it.local?.let(::File)?.takeIf(File::isFile)) }
        // zip pairs each item with the saved mod it came from, in the same order.
        for ((item, saved) in items.zip(b.mods)) {
            if (saved.local != null && item.local == null) {
                toast("Файл одного из своих модов пропал с телефона. Уберите его из сборки.")
                return
            }
        }
        screen = Screen.MAIN
        runJob("Проверка: " + b.name) { installer, report ->
            var stage = ""
            val opt = Flows.Options(
                stage = { stage = it; report(it, 0, 0) },
                progress = { d, t -> report(stage, d, t) },
                cancel = { cancelJob },
                region = store.region, lastRegion = store.lastRegion,
                onRegion = { store.lastRegion = it },
                chooseVariant = AskVariantCheckBuild(this),
            )
            // The conflict callback always answers true, so a dry run lists conflicts without
            // stopping to ask.
            val result = BuildFlow.install(client, installer, items, File(app.cacheDir, "dl"),
                opt, { true }, true)
            "Проверка завершена. Модов: ${result.mods}, файлов: ${result.files}. " +
                (if (result.conflicts > 0)
                    "Конфликтов между модами: ${result.conflicts}." + NL2 +
                        Builds.formatConflicts(result.conflictList)
                else "Все архивы в порядке, конфликтов нет.") +
                NL2 + "В игру ничего не записано."
        }
    }

    // Installs a build into the game, asking the user about conflicts between its mods.
    fun installBuild(b: SavedBuild) {
        if (b.game.isNotEmpty() && b.game != game) {
            selectGame(b.game, reload = false)
            screen = Screen.MAIN
            message = "Сборка «${b.name}» для ${Catalog.GAMES[b.game]}: " +
                "игра переключена, дождитесь проверки доступа и нажмите «Установить» ещё раз."
            return
        }
        // Installing needs ready access, unlike checkBuild; the status text, when there is one,
        // explains why it isn't ready.
        val current = access
        if (current == null || !current.ready) {
            toast(current?.text ?: "Сначала нужен доступ к папке игры.")
            return
        }
        val items = b.mods.map { BuildItem(it.id, it.title, it.local?.let(::File)?.takeIf(File::isFile)) }
        for ((item, saved) in items.zip(b.mods)) {
            if (saved.local != null && item.local == null) {
                toast("Файл одного из своих модов пропал с телефона. Уберите его из сборки.")
                return
            }
        }
        screen = Screen.MAIN
        runJob("Сборка: " + b.name) { installer, report ->
            var stage = ""
            val opt = Flows.Options(
                stage = { stage = it; report(it, 0, 0) },
                progress = { done, total -> report(stage, done, total) },
                cancel = { cancelJob },
                region = store.region, lastRegion = store.lastRegion,
                onRegion = { store.lastRegion = it },
                chooseVariant = AskVariantInstallBuild(this),
            )
            // Clear the previous answer before the question is posted, or an answer left over from
            // an earlier conflict would let the worker continue at once. The worker then checks
            // every 200 ms until answerConflict sets a value; cancelling hides the question and
            // throws Cancelled.
            // Only an explicit true lets the install go on.
            val result = BuildFlow.install(client, installer, items, File(app.cacheDir, "dl"),
                opt, { conflicts ->
                    conflictAnswer = null
                    // Posted to the main thread, and the worker keeps polling while the dialog is
                    // open.
                    ui.post { conflictAsk = Builds.formatConflicts(conflicts) }
                    while (conflictAnswer == null) {
                        if (cancelJob) { ui.post { conflictAsk = null }; throw Cancelled() }
                        Thread.sleep(200)
                    }
                    conflictAnswer == true
                })
            "Сборка установлена: модов ${result.mods}, файлов ${result.files} (заменено ${result.replaced})." +
                (if (result.conflicts > 0) " Конфликтов между модами было: ${result.conflicts}." else "") +
                " Каждый мод откатывается отдельно."
        }
    }

    // Shows the variant choice and blocks the worker thread until it is
    // answered or the job is cancelled.
    fun askVariant(title: String, variants: List<Flows.Variant>): String? {
        // Both fields are reset before the question appears, so an answer from an earlier question
        // can't end this wait.
        variantAnswer = null
        variantDone = false
        ui.post { variantAsk = VariantAsk(title, variants) }
        while (!variantDone) {
            // Cancelling hides the question and returns null instead of throwing.
            if (cancelJob) {
                ui.post { variantAsk = null }
                return null
            }
            Thread.sleep(200)
        }
        return variantAnswer
    }

    fun answerVariant(id: String) {
        // Answer first, then done: the worker reads variantAnswer only after it sees variantDone.
        variantAnswer = id
        variantDone = true
        variantAsk = null
    }

    fun openDetails(entry: JSONObject) {
        // Own mods have no store page.
        if (entry.optString("access") == "own" || entry.optLong("id") <= 0) return
        // Entry alone, with no data yet, so the screen can show the title while details load.
        details = DetailsState(entry)
        bg({ client.details(entry.optLong("id")) }, { data ->
            if (details?.entry !== entry) return@bg
            val urls = DetailsState.imageUrls(data)
            // One null slot for each image url, to be filled as images arrive.
            details = DetailsState(entry, data, arrayOfNulls<Bitmap>(urls.size).toList())
            urls.forEachIndexed { i, url ->
                pool.execute {
                    val bmp = ImageFetch.fetch(url)
                    ui.post {
                        val d = details
                        // Fills slot i only if the same entry and data are still shown and the
                        // fetch gave a bitmap; a failed image stays null.
                        if (d != null && d.entry === entry && d.data === data && bmp != null && i < d.images.size) {
                            details = DetailsState(entry, data, d.images.toMutableList().also { it[i] = bmp })
                        }
                    }
                }
            }
        }, {
            // Errors are shown only if this entry is still open.
            if (details?.entry === entry) details = DetailsState(entry, error = errorText(it))
        })
    }

    fun closeDetails() {
        details = null
    }

    fun detailsAct(entry: JSONObject, a: Catalog.Action) {
        // Details close before the action runs, so its job or message isn't hidden behind them.
        details = null
        act(entry, a)
    }

    fun pairAdb(port: String, code: String) {
        val portNumber = port.trim().toIntOrNull()
        // The port must be a number from 1 to 65535 and the code must not be blank; otherwise only
        // the dialog message changes.
        if (portNumber == null || portNumber !in 1..65535 || code.isBlank()) {
            adbMessage = "Введите порт и код из окна «Подключить устройство с помощью кода»."
            return
        }
        adbMessage = "Подключаемся…"
        bg({ AdbSession.pair(app, portNumber, code) }, {
            // Success closes the pairing dialog and checks access again.
            adbDialog = false
            adbMessage = ""
            message = "ADB по Wi-Fi настроен."
            refreshAccess()
        }, {
            adbMessage = errorText(it)
        })
    }

    /**
     * Defaults to the action the current status offers; with no action it just checks access
     * again.
     */
    fun accessAction(a: AccessStatus.Action? = access?.action) {
        when (a) {
            null -> refreshAccess()
            AccessStatus.Action.ADB_PAIR -> {
                adbMessage = ""
                adbDialog = true
            }
            AccessStatus.Action.SHIZUKU_PERMISSION -> Access.requestShizuku(100)
            AccessStatus.Action.OPEN_SHIZUKU -> {
                // If no launch intent exists for that package, nothing happens.
                app.packageManager.getLaunchIntentForPackage("moe.shizuku.privileged.api")
                    ?.also { app.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
            AccessStatus.Action.INSTALL_SHIZUKU -> open("https://shizuku.rikka.app/download/")
            AccessStatus.Action.STORAGE_PERMISSION -> storagePermission()
        }
    }

    var storagePermission: () -> Unit = {}
    var adbDialog by mutableStateOf(false)
    var adbMessage by mutableStateOf("")

    fun closeJob() { job = null }

    fun cancelJob() { cancelJob = true }

    // ---- install / disable / uninstall ----

    private fun runJob(title: String, work: (ModInstaller, (String, Long, Long) -> Unit) -> String) {
        // With no package for the game, no job dialog appears at all.
        val pkgName = pkg() ?: return
        cancelJob = false
        job = Job(title, "Готовимся…")
        bg({
            // Files are resolved on the worker; when they are missing, the access status text, if
            // any, becomes the error.
            val files = Access.files(app, pkgName)
                ?: throw InstallException(access?.text ?: "Нет доступа к папке игры.")
            work(installerFor(files)) { stage, done, total ->
                ui.post { job = Job(title, stage, done, total) }
            }
        }, {
            // Each outcome ends with refreshAccess, so the mod lists show what the job changed.
            job = Job(title, result = it)
            refreshAccess()
        }, {
            // A cancel shows a neutral result with failed false; other errors are marked failed.
            val cancelled = it is Cancelled
            job = Job(title,
                result = if (cancelled) "Отменено. В игре ничего не изменилось." else errorText(it),
                failed = !cancelled)
            // Session and version errors close the dialog and go through onError to the login or
            // upgrade screen.
            if (it is Unauthorized || it is UpgradeRequired) { job = null; onError(it) }
            refreshAccess()
        })
    }

    /**
     * Unlike optLong, this takes the raw value's text, so both a number and a numeric string work,
     * and a missing id throws.
     */
    private fun entryId(entry: JSONObject): Long = entry.get("id").toString().toLong()

    private fun install(entry: JSONObject) {
        val modId = entryId(entry)
        val title = entry.optString("title")
        runJob("Установка: " + title) { installer, report ->
            val archives = File(app.cacheDir, "dl")
            var stage = ""
            val opt = Flows.Options(
                stage = { stage = it; report(it, 0, 0) },
                progress = { done, total -> report(stage, done, total) },
                cancel = { cancelJob },
                region = store.region, lastRegion = store.lastRegion,
                onRegion = { store.lastRegion = it },
                chooseVariant = AskVariantInstall(this),
            )
            val stats = Flows.installFromStore(client, installer, modId, title, archives, opt)
            "Установлено: ${stats.files} файл(ов)" +
                if (stats.replaced > 0) ", заменено ${stats.replaced} (оригиналы сохранены, их можно вернуть кнопкой «Откатить»)." else "."
        }
    }

    // Runs the action picked for a catalog entry.
    fun act(entry: JSONObject, a: Catalog.Action) {
        val id = entry.optLong("id")
        val title = entry.optString("title")
        // Kinds not listed fall to the last branch, which only shows a toast.
        when (a.kind) {
            "enable" -> runJob("Включение: " + title) { installer, _ ->
                val s = installer.enable(id)
                "Мод включён: ${s.files} файл(ов)."
            }
            "delete_disabled" -> runJob("Удаление: " + title) { installer, _ ->
                installer.deleteDisabled(id)
                "Сохранённая копия мода удалена."
            }
            "uninstall" -> runJob("Откат: " + title) { installer, _ ->
                val s = installer.uninstall(id)
                "Возвращено файлов: ${s.restored}." +
                    if (s.skipped.isNotEmpty())
                        " Не тронуты ${s.skipped.size} файл(ов), которые игра изменила после установки." else ""
            }
            "forget_own" -> forgetOwn(entry)
            "upgrade" -> open(Hosts.upgradesUrl())
            "buy" -> open(Hosts.safeForumUrl(entry.optString("url")))
            "open_forum" -> {
                // With access to the game folder the mod is installed manually,
                // otherwise only its forum page is opened.
                val current = access
                // Manual install needs ready access and a package for the game; otherwise only the
                // forum page opens.
                if (current != null && current.ready && pkg() != null) startManual(entry)
                else open(Hosts.safeForumUrl(entry.optString("url")))
            }
            "login_forum" -> startLogin("forum")
            "disable" -> runJob("Отключение: " + title) { installer, _ ->
                val s = installer.disable(id)
                "Мод отключён: файлы игры возвращены, мод сохранён (${s.saved} файл(ов)), включить его можно без скачивания." +
                    if (s.lost.isNotEmpty())
                        " Не удалось сохранить ${s.lost.size} файл(ов), изменённых игрой." else ""
            }
            "install" -> {
                val current = access
                // No access stops the install with the status text, or a default when access
                // hasn't been checked yet.
                if (current == null || !current.ready) toast(current?.text ?: "Сначала нужен доступ к папке игры.")
                else if (entry.optString("access") == "own") installOwn(entry)
                else install(entry)
            }
            else -> toast("Эта функция появится в следующем обновлении.")
        }
    }

    // ---- manual installation ----

    // Fetches the files expected for a forum mod and opens its forum page.
    fun startManual(entry: JSONObject) {
        val id = entry.optLong("id")
        // Not a runJob: progress shows through busy, and cancelJob is reset because a variant
        // question may wait on it.
        busy = true
        cancelJob = false
        bg({
            val opt = Flows.Options(
                cancel = { cancelJob },
                chooseVariant = AskVariantStartManual(this),
            )
            // withVariant may ask askVariant for a variant; the title it yields goes into
            // client.expected, and Manual.parse turns the reply into the expected set.
            Manual.parse(Flows.withVariant(entry.optString("title"), opt) { title ->
                client.expected(id, title)
            })
        }, {
            busy = false
            manual = ManualState(entry, it)
            // The forum page opens only after the expected set is known, so picked files can be
            // matched.
            open(Hosts.safeForumUrl(entry.optString("url")))
        }, {
            busy = false
            // A cancelled variant choice ends without a message.
            if (it !is Cancelled) message = errorText(it)
        })
    }

    fun closeManual() {
        // Matched copies in the cache are deleted when the user gives up.
        manual?.found?.values?.forEach { it.delete() }
        manual = null
    }

    // Picked files are matched against the expected files still missing.
    fun manualPicked(uris: List<Uri>) {
        // Nothing happens without an open manual install, with no picked files, or with no package
        // for the game.
        val state = manual ?: return
        if (uris.isEmpty() || pkg() == null) return
        busy = true
        bg({
            // Works on a copy of the matches, so manual changes only in the success callback.
            val found = state.found.toMutableMap()
            val dir = File(app.cacheDir, "manual").apply { mkdirs() }
            var tried = 0
            for (uri in uris) {
                // Each file is matched only against expected files still missing, and the loop
                // stops once all are matched.
                val todo = state.set.files.filter { it.index !in found }
                if (todo.isEmpty()) break
                // tried counts only the files actually checked.
                tried++
                val size = app.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
                    ?.use { if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null }
                // nanoTime gives each candidate its own cache name.
                val target = File(dir, "part${System.nanoTime()}.zip")
                val hit = Manual.match({
                    app.contentResolver.openInputStream(uri)
                        ?: throw InstallException("Не удалось открыть выбранный файл.")
                }, size, todo, target)
                if (hit != null) {
                    found[hit.index] = target
                }
            }
            // The third value is the count of new matches in this pick; with 2 matched before and
            // 3 now it is 1.
            Triple(found, tried, found.size - state.found.size)
        }, { (found, tried, added) ->
            busy = false
            manual = ManualState(state.entry, state.set, found,
                if (added == 0 && tried > 0)
                    "Выбранные файлы не подошли: нужен именно тот файл, который вы скачали на форуме по этой кнопке (размер и контрольная сумма должны совпасть)."
                else "")
            // With every expected file matched, installing starts at once.
            if (found.size == state.set.files.size) finishManual()
        }, {
            busy = false
            message = errorText(it)
        })
    }

    // All expected files are matched: install them and drop the copies.
    private fun finishManual() {
        val state = manual ?: return
        val found = state.found
        val title = state.entry.optString("title")
        // manual is cleared before the job, so closeManual can't delete files the job still needs.
        manual = null
        runJob("Установка: $title") { installer, _ ->
            try {
                val s = Manual.install(installer, state.set, found)
                "Установлено: ${s.files} файл(ов)" +
                    if (s.replaced > 0) ", заменено ${s.replaced} (оригиналы сохранены, их можно вернуть кнопкой «Откатить»)." else "."
            } finally {
                // The matched copies are deleted whether the install succeeds or throws.
                found.values.forEach { it.delete() }
            }
        }
    }

    // ---- game switching ----

    // Saves the signing key to a file the user picked, or loads it back.
    fun exportKey(uri: Uri) {
        bg({
            // The key is written as the bytes from toBytes; a null stream means the target can't
            // be opened.
            app.contentResolver.openOutputStream(uri)?.use { it.write(sw.signingKey().toBytes()) }
                ?: throw InstallException("Не удалось записать файл.")
        }, {
            message = "Ключ сохранён. Храните его: с ним новые сборки игры ставятся поверх прежних, даже если приложение переустановить."
        })
    }

    fun importKey(uri: Uri) {
        bg({
            val bytes = app.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw InstallException("Не удалось прочитать файл.")
            val key = try {
                // Any parse failure becomes one clear message.
                SigningKey.fromBytes(bytes)
            } catch (e: Exception) {
                throw InstallException("Это не файл ключа ModManager.")
            }
            // The parsed key is written again into signing.p12 in filesDir.
            File(app.filesDir, "signing.p12").writeBytes(key.toBytes())
        }, {
            message = "Ключ загружен: новые сборки игры будут подписаны им."
            // The game status is checked again after a new key.
            refreshGame()
        })
    }

    fun refreshGame() {
        val pkgName = pkg() ?: return
        // Both checks run on a worker; the pair is whether the game is modded and whether an
        // original is saved.
        bg({ sw.isModded(pkgName) to (sw.original(pkgName) != null) }, { (mod, orig) ->
            modded = mod
            hasOriginal = orig
        })
    }

    // Asks first, so nothing is rebuilt before the user has agreed.
    fun askSwitch(kind: String) {
        confirm = kind
    }

    fun dismissConfirm() { confirm = null }

    fun confirmSwitch() {
        val kind = confirm ?: return
        // Cleared first, so the dialog closes before work starts; "update" does nothing if no APK
        // was picked.
        confirm = null
        when (kind) {
            "build" -> gameWithMods()
            "update" -> pickedApk?.let { gameWithMods(it) }
            else -> restoreOriginal()
        }
    }

    // Texts for the step keys reported while switching the game APK.
    private val STEP_TEXT = mapOf(
        "pick" to "Копируем выбранный APK",
        "orig" to "Сохраняем копию оригинальной игры",
        "build" to "Собираем APK с модами",
        "hide" to "Сохраняем данные игры",
        "uninstall" to "Удаляем оригинальную игру",
        "install" to "Устанавливаем APK",
        "restore" to "Возвращаем данные игры (может занять минуту)",
    )

    /**
     * With the same signature only ["build", "install"] run; a picked APK puts "pick" first and
     * drops "orig", which gives six steps on the long path.
     */
    private fun stepOrder(sameSignature: Boolean, picked: Boolean = false): List<String> {
        val all = if (sameSignature) listOf("build", "install")
            else listOf("orig", "build", "hide", "uninstall", "install", "restore")
        return if (picked) listOf("pick") + all.filter { it != "orig" } else all
    }

    private fun stepReport(title: String, sameSignature: Boolean, picked: Boolean = false): (String, Long, Long) -> Unit {
        val order = stepOrder(sameSignature, picked)
        return { key, done, total ->
            val step = order.indexOf(key) + 1
            ui.post {
                // Long arithmetic: done 50 of total 200 gives " (25%)"; total 0 gives "…".
                val percent = if (total > 0) " (${(100 * done / total).toInt()}%)" else "…"
                job = Job(title, (STEP_TEXT[key] ?: "") + percent,
                    done, total, step = step, steps = order.size)
            }
        }
    }

    private fun switchDone(result: String) {
        // After a finished switch, the flags and access are checked again.
        job = Job("APK с модами", result = result)
        refreshGame()
        refreshAccess()
    }

    /**
     * Kept after the switch; the next apkPicked overwrites it.
     */
    private var pickedApk: Uri? = null

    // Remembers the picked APK and asks for confirmation.
    fun apkPicked(uri: Uri) {
        pickedApk = uri
        confirm = "update"
    }

    // Builds the APK with mods (from the picked APK, if any) and starts installing it.
    private fun gameWithMods(picked: Uri? = null) {
        val pkgName = pkg() ?: return
        cancelJob = false
        job = Job("APK с модами", "Готовимся…")
        bg({
            val files = Access.files(app, pkgName)
                ?: throw InstallException(access?.text ?: "Нет доступа к папке игры.")
            // The short two-step order is used when the installed game is already the modded
            // build.
            val report = stepReport("APK с модами", sw.isModded(pkgName), picked != null)
            // A picked APK is first imported as the original, reporting under "pick".
            picked?.let { sw.importOriginal(pkgName, it) { done, total -> report("pick", done, total) } }
            val apk = sw.build(pkgName, files, report, { cancelJob }, picked != null)
            sw.start(pkgName, apk, Access.shell(app, pkgName),
                Access.folders(app, pkgName), report)
            // A pending stage means Android dialogs must finish the switch, so "WAIT" tells the
            // callback to show instructions instead of finishing.
            if (sw.stage() != null) "WAIT"
            else "Готово: APK с модами установлен."
        }, {
            if (it == "WAIT") {
                job = Job("APK с модами", result =
                    "APK собран. Дальше Android покажет свои окна: подтвердите удаление " +
                    "оригинальной игры (иначе APK с другой подписью не установить), затем " +
                    "установку APK с модами. После этого вернитесь в ModManager: данные " +
                    "игры вернутся на место сами. Входить в аккаунт игры придётся заново.")
            } else {
                switchDone(it)
            }
        }, {
            val cancelled = it is Cancelled
            job = Job("APK с модами",
                result = if (cancelled) "Отменено." else errorText(it),
                failed = !cancelled)
            refreshGame()
        })
    }

    private fun restoreOriginal() {
        val pkgName = pkg() ?: return
        job = Job("Возврат оригинала", "Готовимся…")
        bg({
            // Without a saved original there is nothing to reinstall, so the job fails with
            // advice.
            val apk = sw.original(pkgName) ?: throw InstallException(
                "Сохранённой копии оригинала нет. Поставьте игру из магазина после удаления игры с модами.")
            sw.start(pkgName, apk, Access.shell(app, pkgName),
                Access.folders(app, pkgName), stepReport("Возврат оригинала", false))
            if (sw.stage() != null) "WAIT"
            else "Готово: оригинальная игра возвращена."
        }, {
            if (it == "WAIT") {
                job = Job("Возврат оригинала", result =
                    "Дальше Android покажет окна: подтвердите удаление игры с модами, " +
                    "затем установку оригинала. После этого вернитесь в ModManager.")
            } else {
                switchDone(it)
            }
        }, {
            job = Job("Возврат оригинала", result = errorText(it), failed = true)
            refreshGame()
        })
    }

    /**
     * A non-empty saved package means a switch was started and not finished.
     */
    fun switchPending(): Boolean = store.switchPkg.isNotEmpty()

    // Continues a switch that stopped halfway.
    fun resumeSwitch() {
        // Continues the switch of the package recorded in the stage; with no stage nothing
        // happens, and a null result from resume changes nothing.
        val pkgName = sw.stage()?.pkg ?: return
        bg({ sw.resume(Access.folders(app, pkgName), stepReport("APK с модами", false)) }, {
            if (it != null) switchDone(it)
        }, {
            job = Job("APK с модами", result = errorText(it), failed = true)
        })
    }

    fun abortSwitch() {
        val pkgName = sw.stage()?.pkg ?: return
        // Only a success message; errors go to onError.
        bg({ sw.abort(Access.folders(app, pkgName)) }, {
            message = "Смена игры отменена, данные игры возвращены на место."
        })
    }

    private val NL2 = "\n\n"

    /**
     * Falls back to a generic text for exceptions without a message.
     */
    private fun errorText(t: Throwable) = t.message ?: "Что-то пошло не так."

    companion object {
        private const val API = Hosts.API
        /**
         * Sent to the API client and to Updater.check to compare against the latest release.
         */
        const val VERSION = "0.2.4"
    }
}
