/*
 * Holds fixed reference data as public static collections: sets of Android package names, a list
 * of download URLs, maps of device, router and PC vendor names, and lists of keywords, integers
 * and more package names. Each collection is filled once, when the class is first initialised, by
 * an anonymous subclass whose instance initialiser calls add or put, so readers see the finished
 * contents. The sets and maps answer membership or lookup questions by exact, case-sensitive
 * string match, while the lists keep insertion order and allow repeats. No methods are declared;
 * besides a few overlapping entries, the fields share no state, and counter is plain mutable
 * static state.
 */
package com.sybelia.network.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Declared final so it cannot be subclassed, but no private constructor is declared, so the
 * compiler supplies a public no-argument one; all members are static, so an instance has nothing
 * of its own to hold.
 */
public final class KnownAppLists {
    /**
     * Set of package-name strings built with double-brace initialisation, an anonymous HashSet
     * subclass whose initialiser block runs the add calls below once during static initialisation.
     * The final modifier fixes only the reference: because the set itself is public and mutable,
     * any caller can still add or remove names. contains runs in expected constant time and
     * compares with String.equals, so a lookup must match case and spelling exactly; a null lookup
     * returns false, since no null is ever added here.
     */
    public static final HashSet<String> knownAppPackages = new HashSet<String>() {
        {
            // Names are added in groups; the order of the add calls has no effect on the result,
            // because a HashSet keeps no insertion order and iteration order follows hashing.
            add("cn.ledongli.ldl");
            add("co.vine.android");
            add("com.adamrocker.android.input.simeji");
            add("com.aed.droidvpn");
            add("com.alarmclock.xtreme");
            add("com.alarmclock.xtreme.free");
            add("com.android.bluetooth");
            add("com.android.contacts");
            add("com.android.incallui");
            add("com.android.keyguard");
            add("com.android.mms");
            add("com.android.nfc");
            add("com.android.providers.applications");
            add("com.android.providers.contacts");
            add("com.android.providers.telephony");
            add("com.android.providers.userdictionary");
            add("com.android.systemui");
            add("com.andronicus.ledclock");
            add("com.apalon.myclockfree");
            add("com.apusapps.launcher");
            add("com.astrill.astrillvpn");
            add("com.asus.deskclock");
            add("com.avast.android.vpn");
            add("com.baidu.appsearch");
            add("com.baidu.input_mi");
            add("com.bel.android.dspmanager");
            add("com.bullmobi.powerscan");
            add("com.bumptech.bumpga");
            add("com.buzzpia.aqua.appwidget.clock");
            add("com.campmobile.launcher");
            add("com.celltick.lockscreen");
            add("com.celltick.lockscreen.theme.teXet_blue");
            add("com.celltick.lockscreen.theme.teXet_white");
            add("com.chainton.danke.reminder");
            add("com.clocktalent");
            add("com.dianxinos.clock");
            add("com.discovercircle10");
            add("com.droid27.senseflipclockweather");
            add("com.droid27.transparentclockweather");
            add("com.dsi.ant.server");
            add("com.easyovpn.easyovpn");
            add("com.elinasoft.alarmclock");
            add("com.enflick.android.TextNow");
            add("com.facebook.katana");
            add("com.facebook.orca");
            add("com.freevpnintouch");
            add("com.gau.go.launcherex");
            add("com.gau.go.launcherex.gowidget.clockwidget");
            add("com.gau.go.launcherex.gowidget.weatherwidget");
            add("com.gau.go.toucherpro");
            add("com.gau.go.touchhelperex");
            add("com.gau.go.weatherex.theme.gowidget.blacktransparentskin");
            add("com.getup.activity");
            add("com.github.shadowsocks");
            add("com.glidetalk.glideapp");
            add("com.gogii.textplus");
            add("com.google.android.apps.googlevoice");
            add("com.google.android.apps.plus");
            add("com.google.android.backup");
            add("com.google.android.deskclock");
            add("com.google.android.gms");
            add("com.google.android.gsf");
            add("com.google.android.gsf.login");
            add("com.google.android.inputmethod.pinyin");
            add("com.google.android.location");
            add("com.google.android.syncadapters.bookmarks");
            add("com.google.android.syncadapters.contacts");
            add("com.google.android.talk");
            add("com.google.process.gapps");
            add("com.groupme.android");
            add("com.handcent.nextsms");
            add("com.handmark.tweetcaster");
            add("com.hezhilong.clock");
            add("com.hiapk.marketpho");
            add("com.htc.Weather");
            add("com.htc.contacts");
            add("com.htc.provider.settings");
            add("com.huawei.android.totemweather");
            add("com.ihandysoft.alarmclock");
            add("com.ijinshan.duba");
            add("com.jb.gosms");
            add("com.jbapps.contactpro");
            add("com.jrzheng.supervpnfree");
            add("com.kakao.talk");
            add("com.keek");
            add("com.lewa.providers.mmsfavorite");
            add("com.lge.android.atservice");
            add("com.lge.clock");
            add("com.lge.drmservice");
            add("com.lge.keepscreenon");
            add("com.lge.mlt");
            add("com.lge.music");
            add("com.lge.sizechangable.email");
            add("com.lge.sizechangable.favoritecontacts");
            add("com.lge.sizechangable.memo");
            add("com.lge.sizechangable.weather");
            add("com.lge.systemservice");
            add("com.lge.task");
            add("com.lge.voicerecorder");
            add("com.lhs.speakclock");
            add("com.linkedin.android");
            add("com.lionmobi.battery");
            add("com.lionmobi.ezlocker");
            add("com.lionmobi.flashlight");
            add("com.lionmobi.netmaster");
            add("com.lionmobi.powerclean");
            add("com.lionmobi.powerlight");
            add("com.lionmobi.powerlock");
            add("com.lionmobi.powerwifi");
            add("com.littleinc.MessageMe");
            add("com.loudtalks");
            add("com.magicjack");
            add("com.maize.digitalClock");
            add("com.make.money");
            add("com.malangstudio.alarmmon");
            add("com.mediafriends.chime");
            add("com.milink.service");
            add("com.miui.backup");
            add("com.miui.cloudbackup");
            add("com.miui.providers.weather");
            add("com.miui.sdk");
            add("com.miui.voip");
            add("com.miui.yellowpage");
            add("com.mivamobi.locker");
            add("com.moji.mjweather");
            add("com.mrnumber.blocker");
            add("com.myyearbook.m");
            add("com.nextdev.alarm");
            add("com.nixpa.kik.video");
            add("com.nuance.xt9.input");
            add("com.okcupid.okcupid");
            add("com.oovoo");
            add("com.p1.chompsms");
            add("com.path");
            add("com.pinger.ppa");
            add("com.pinger.textfree");
            add("com.qualcomm.location");
            add("com.qualcomm.timeservice");
            add("com.quick.cleaner");
            add("com.quick.gamebooster");
            add("com.rebelvox.voxer");
            add("com.redbend.vdmc");
            add("com.ristone.android.maclock");
            add("com.seelink.deskalarm");
            add("com.sgiggle.production");
            add("com.sixtyphotos.app");
            add("com.skype.raider");
            add("com.snapchat.android");
            add("com.sohu.inputmethod.sogou");
            add("com.sonyericsson.digitalclockwidget2");
            add("com.splunchy.android.alarmclock");
            add("com.style_7.analogclocklivewallpaper_7");
            add("com.talkatone.android");
            add("com.teamnet.ring.main");
            add("com.tencent.android.pad");
            add("com.tencent.android.qqdownloader");
            add("com.tencent.androidqqmail");
            add("com.tencent.hd.qq");
            add("com.tencent.minihd.qq");
            add("com.tencent.mm");
            add("com.tencent.mobileqq");
            add("com.tencent.qqcalendar");
            add("com.teslacoilsw.launcher");
            add("com.textmeinc.textme");
            add("com.truecaller");
            add("com.tumblr");
            add("com.twitter.android");
            add("com.urbandroid.sleep");
            add("com.vonage.TimeToCall");
            add("com.vp.alarmClockPlusDock");
            add("com.vp.alarmClockPlusV1");
            add("com.wandoujia.phoenix2");
            add("com.wandoujia.phoenix2.usbproxy");
            add("com.whatsapp");
            add("com.xiaomi.gamecenter.sdk.service");
            add("com.xiaomi.mitunes");
            add("com.xiaomi.payment");
            add("com.xone.xoneclock");
            add("com.yadavapp.clocklivewallpaper");
            add("com.yahoo.mobile.client.android.im");
            add("com.yulong.android.contacts.dial");
            add("com.zdworks.android.pad.zdclock");
            add("com.zdworks.android.zdclock");
            add("com.zlango.zms");

            // Entries from here on are not all dotted reverse-domain names of the usual form, yet
            // the set treats them like any other string, matching only on exact equality.
            add("factory.widgets.SenseClock");
            add("factory.widgets.ThreeDDigitalWeatherClock");

            add("flashlight.led.clock");
            add("free.vpn.unblock.proxy.vpnmaster");
            // This string equals the one added just above, so add returns false and the set is
            // unchanged; the repeat adds no second element and does not change size().
            add("free.vpn.unblock.proxy.vpnmaster");
            add("hotspotshield.android.vpn");
            add("jp.naver.line.android");
            add("kik.android");
            add("magic.studio.widget.hdclock");
            add("me.onemobile.android");
            add("mobi.lockscreen.magiclocker");
            add("mx.livewallpaper.clock");
            add("mx.livewallpaper.clocklight");
            add("net.comcast.ottclient");
            add("net.openvpn.openvpn");
            add("nl.jsource.retroclock.android");
            add("org.hola");
            add("org.woodroid.alarmlady");
            add("sina.mobile.tianqitong");
            add("sk.michalec.SimpleDigiClockWidget");
            add("tm.app.worldClock");

            // From here, many earlier names are added again. Exact repeats collapse into the
            // existing element, but a name differing only in letter case is a separate element:
            // for example, com.vp.alarmclockPlusDock and com.vp.alarmClockPlusDock both end up in
            // the set, and a lookup hits only the spelling it was given.
            add("nl.jsource.retroclock.android");
            add("com.splunchy.android.alarmclock");
            // Differs from the earlier com.vp.alarmClockPlusDock only in the case of one letter,
            // so the set gains a new element here, while the same lowercase spelling added again
            // further down adds nothing.
            add("com.vp.alarmclockPlusDock");
            add("sk.michalec.SimpleDigiclockWidget");
            add("mobi.lockscreen.magiclocker");
            add("mx.livewallpaper.clocklight");
            add("factory.widgets.Senseclock");
            add("tm.app.worldclock");

            add("com.yadavapp.clocklivewallpaper");
            add("com.andronicus.ledclock");
            add("com.buzzpia.aqua.appwidget.clock");
            add("com.sonyericsson.digitalclockwidget2");
            add("com.droid27.senseflipclockweather");
            add("com.malangstudio.alarmmon");
            add("com.asus.deskclock");
            add("com.ihandysoft.alarmclock");
            add("com.maize.digitalclock");
            add("com.gau.go.launcherex.gowidget.clockwidget");
            add("factory.widgets.ThreeDDigitalWeatherclock");
            add("flashlight.led.clock");
            add("com.apalon.myclockfree");
            add("com.alarmclock.xtreme.free");
            add("com.droid27.transparentclockweather");

            add("com.style_7.analogclocklivewallpaper_7");
            add("com.google.android.deskclock");
            add("org.woodroid.alarmlady");
            add("mx.livewallpaper.clock");
            add("magic.studio.widget.hdclock");
            add("com.zdworks.android.zdclock");
            add("com.zdworks.android.pad.zdclock");
            add("com.xone.xoneclock");
            add("com.vp.alarmclockPlusV1");
            add("com.vp.alarmclockPlusDock");
            add("com.seelink.deskalarm");
            add("com.ristone.android.maclock");
            add("com.nextdev.alarm");
            add("com.malangstudio.alarmmon");
            add("com.maize.digitalclock");
            add("com.lhs.speakclock");
            add("com.lge.clock");
            add("com.hezhilong.clock");
            add("com.elinasoft.alarmclock");
            add("com.dianxinos.clock");
            add("com.clocktalent");
            add("com.alarmclock.xtreme");
            add("com.dotools.clock");


            // Another group that overlaps earlier ones; entries already present, such as
            // com.whatsapp or com.tencent.mm, leave the set as it was, while new names in the
            // group increase its size by one each.
            add("com.whatsapp");
            add("com.facebook.orca");
            add("com.android.chrome");
            add("com.google.android.gm");
            add("com.google.android.talk");
            add("com.sec.spp.push");
            add("com.skype.raider");
            add("jp.naver.line.android");
            add("com.viber.voip");
            add("com.imo.android.imoim");
            add("com.UCMobile.intl");
            add("com.tencent.mm");
            add("com.bbm");
            add("com.antivirus");
            add("com.yahoo.mobile.client.android.mail");
            add("com.opera.browser");
            add("org.mozilla.firefox");
            add("kik.android");
            add("org.telegram.messenger");
            add("com.kakao.talk");
            add("com.truecaller");
            add("com.opera.mini.native");
            add("com.jb.gosms");
            add("com.sec.chaton");
            add("com.dsi.ant.service.socket");
            add("com.uc.browser.en");
            add("mobi.mgeek.TunnyBrowser");
            add("com.yahoo.mobile.client.android.im");
            add("com.bsb.hike");
            add("com.outlook.Z7");
            add("com.sec.android.app.sbrowser");
            add("com.sonyericsson.textinput.uxp");
            add("com.rounds.android");
            add("com.imo.android.imoimbeta");
            add("com.revesoft.itelmobiledialer.dialer");
            add("com.talkray.client");
            add("com.uc.browser.hd");
            // Added unchanged like every other entry; its form differs from the reverse-domain
            // pattern of most names, which makes no difference to exact-match lookups.
            add("lifeisbetteron.com");
            add("com.callapp.contacts");
            add("com.mentisco.freewificonnect");
            add("com.textmeinc.textme");
            add("com.rebelvox.voxer");
            add("com.tencent.mobileqq");
            add("com.motorola.targetnotif");
            add("com.modoohut.dialer");
            add("com.v.installer");
            add("net.daum.android.daum");
            add("kr.core.technology.wifi.hotspot");
            add("com.baidu.browser.inter");
            add("com.yahoo.mobile.client.android.imvideo");
            add("com.instanza.cocovoice");
            add("com.dolphin.browser.express.web");
            add("com.majedev.superbeam");
            add("com.mx.browser");
            add("net.daum.android.air");
            add("com.contapps.android");
            add("com.gau.golauncherex.notification");
            add("com.spartancoders.gtok");
            add("com.glidetalk.glideapp");
            add("com.igg.android.im");
            add("mobisocial.omlet");
            add("com.gowiper.android");
            add("com.sonymobile.xperialink");
            add("com.handcent.nextsms");
            add("com.groupme.android");
            add("jp.naver.linecard.android");
            add("com.mrnumber.blocker");
            add("mobi.androidcloud.app.ptt.client");
            add("kr.co.tictocplus");
            add("com.zing.zalo");
            add("Uxpp.UC");
            add("com.google.android.apps.googlevoice");
            add("com.psiphon3");
            add("com.verizon.messaging.vzmsgs");
            add("com.chrome.deviceextras.samsung");
            add("com.yahoo.mobile.client.android.mail.att");
            add("com.yeecall.app");
            add("com.outfit7.tomformessengerfree");
            add("br.com.conception.timwidget.timmusic");
            add("com.htc.sense.browser");
            add("com.adn37.omegleclientlite");
            add("com.catbag.lovemessages");
            add("org.telegram.messenger.erick");
            add("com.avast.android.vpn");
            add("ru.yandex.mail");
            add("tw.nicky.HDCallerID");
            add("com.couchgram.privacycall");
            add("org.torproject.android");
            add("com.webascender.callerid");
            add("com.gary.NoTePases");
            add("de.web.mobile.android.mail");
            add("de.eplus.mappecc.client.android.alditalk");
            add("com.texty.sms");
            add("com.aleskovacic.messenger");
            add("com.enlightment.voicecallrecorder");
            add("com.androminigsm.fscifree");
            add("com.jiubang.browser");
            add("com.moplus.moplusapp");
            add("com.palringo.android");
            add("com.boatbrowser.free");

            // This group of twenty names is added once here and then repeated verbatim in the next
            // group.
            add("com.fsck.k9");
            add("com.ebuddy.android.xms");
            add("com.foxfi");
            add("com.vox.mosippro");
            add("org.prowl.torquefree");
            add("com.openvacs.android.oto");
            add("de.shapeservices.impluslite");
            add("com.tencent.ibibo.mtt");
            add("com.gau.go.launcherex.gowidget.contactwidget");
            add("and.p2l");
            add("com.tuenti.messenger");
            add("com.orange.orangeetmoi");
            add("com.chaatz");
            add("com.yuilop");
            add("jp.co.yahoo.android.ybrowser");
            add("com.nexon.nxplay");
            add("com.andr.evine.who");
            add("com.nhn.android.mail");
            add("net.devking.randomchat.android");
            add("net.daum.android.mail");

            // Each name in this block equals one in the block just above, so the whole block adds
            // nothing; after it runs, size() and contents are the same as before.
            add("com.fsck.k9");
            add("com.ebuddy.android.xms");
            add("com.foxfi");
            add("com.vox.mosippro");
            add("org.prowl.torquefree");
            add("com.openvacs.android.oto");
            add("de.shapeservices.impluslite");
            add("com.tencent.ibibo.mtt");
            add("com.gau.go.launcherex.gowidget.contactwidget");
            add("and.p2l");
            add("com.tuenti.messenger");
            add("com.orange.orangeetmoi");
            add("com.chaatz");
            add("com.yuilop");
            add("jp.co.yahoo.android.ybrowser");
            add("com.nexon.nxplay");
            add("com.andr.evine.who");
            add("com.nhn.android.mail");
            add("net.devking.randomchat.android");
            add("net.daum.android.mail");

            add("com.asus.webview");
            add("com.google.android.apps.tachyon");
            add("com.player.spider");

            add("com.lm.powersecurity");
            add("com.vivi.clean");
            // com.player.spider was already added a few lines earlier, so this call returns false
            // and leaves the set unchanged.
            add("com.player.spider");

            // The set also contains com.sybelia.network, the same string as the package this class
            // is declared in, so a check against this set would include it.
            add("com.sybelia.network");

        }
    };
    /**
     * Second set built the same way; every name it holds also appears in knownAppPackages, so
     * contains returning true here implies contains returning true there, though not the reverse.
     * Sixteen add calls yield fifteen distinct elements, because com.player.spider is added twice.
     */
    public static final HashSet<String> cleanerPackages = new HashSet<String>() {
        {
            add("com.lionmobi.powerclean");
            add("com.quick.cleaner");
            add("com.lionmobi.ezlocker");
            add("com.lionmobi.battery");
            add("com.mivamobi.locker");
            add("com.lionmobi.flashlight");
            add("com.lionmobi.powerlight");
            add("com.lionmobi.powerlock");
            add("com.lionmobi.netmaster");
            add("com.quick.gamebooster");
            add("com.bullmobi.powerscan");
            add("com.player.spider");
            add("com.lm.powersecurity");
            add("com.sybelia.network");
            add("com.vivi.clean");
            // Repeat of an entry added earlier in this block; add returns false and the set keeps
            // a single copy.
            add("com.player.spider");
        }

    };

    /**
     * Arrays.asList returns a fixed-size list backed by an array: set(index, value) works, but add
     * or remove throws UnsupportedOperationException. The four plain-HTTP URLs keep the order
     * given, so get(0) returns the first one listed and get(3) the last.
     */
    public static final List<String> speedTestUrls = Arrays.asList(
            "http://speedtest.newark.linode.com/100MB-newark.bin",
            "http://speedtest.atlanta.linode.com/100MB-atlanta.bin",
            "http://speedtest.fremont.linode.com/100MB-fremont.bin",
            "http://speedtest.dallas.linode.com/100MB-dallas.bin");

    /**
     * Each key maps to an identical value, so get("htc") returns "htc" and a key not listed
     * returns null. Keys are all lowercase and HashMap matches exactly, so "Samsung" with a
     * capital finds nothing. The field is public, static and not final, so the map can be replaced
     * as well as changed.
     */
    public static Map<String, String> deviceBrands = new HashMap<String, String>() {
        {
            put("samsung", "samsung");
            put("xiaomi", "xiaomi");
            put("lenovo", "lenovo");
            put("meizu", "meizu");
            put("htc", "htc");
            put("huawei", "huawei");
            put("zte", "zte");
            put("vivo", "vivo");
            put("oppo", "oppo");
            put("lg", "lg");
            put("sony", "sony");
            put("oneplus", "oneplus");
            put("smartisan", "smartisan");
        }
    };

    /**
     * Lookup by exact key; most entries map a lowercase name to itself, but not all keys are
     * lowercase and not all values equal their keys, as the entries below show.
     */
    public static Map<String, String> routerVendors = new HashMap<String, String>() {
        {
            put("cisco", "cisco");
            put("netgear", "netgear");
            put("alcatel-lucent", "alcatel-lucent");
            put("apple", "apple");
            put("avaya", "avaya");
            put("juniper", "juniper");
            put("3com", "3com");
            put("buffalo", "buffalo");
            put("d-link", "d-link");
            put("asus", "asus");
            // Key and value are both mixed case, so only the exact string "ZyXEL" finds this
            // entry; "zyxel" returns null.
            put("ZyXEL", "ZyXEL");
            put("draytek", "draytek");
            // The key begins with a space while the value does not, so get("netis") returns null
            // and only get(" netis") returns "netis".
            put(" netis", "netis");
            put("eci", "eci");
            put("wav-link", "wav-link");
            put("sercomm", "sercomm");
            put("star-net", "star-net");
            put("tp-link", "tp-link");
            put("tenda", "tenda");
            put("netcore", "netcore");
            put("mercury", "mercury");
            put("h3c", "h3c");
            put("ericsson", "ericsson");
            // Key is lowercase and value capitalised: get("nokia siemens networks") yields "Nokia
            // Siemens Networks", and the capitalised form used as a key yields null. The next
            // entry works the same way for "nomadix".
            put("nokia siemens networks", "Nokia Siemens Networks");
            put("nomadix", "Nomadix");
        }
    };

    /**
     * All three keys here are also keys of deviceBrands with the same values, so any hit in this
     * map is also a hit there; like the others, it is public, non-final and mutable.
     */
    public static Map<String, String> chineseVendors = new HashMap<String, String>() {
        {
            put("zte", "zte");
            put("huawei", "huawei");
            put("xiaomi", "xiaomi");
        }
    };
    /**
     * An ArrayList, so order is kept, repeats would be allowed and contains performs a linear scan
     * with case-sensitive String.equals. Words differing only in letter case are separate entries,
     * which is why pairs such as the two spellings beginning with t and T both appear.
     */
    public static List<String> vendorKeywords = new ArrayList<String>() {
        {
            add("Communications");
            add("Electronics");
            add("Technology");
            add("Hangzhou");
            // Used exactly as spelled; a list lookup or equals check matches only this exact
            // character sequence, and its capitalised twin on the next line is a separate entry.
            add("telecommnuication");
            add("Telecommnuication");
            add("Technologies");
            add("Manufacturing");
            add("Mobile telecommunications");
            add("Android");
        }
    };
    /**
     * Holds each integer from 1 to 7 exactly once, in the order 7, 1, 5, 3, 2, 4, 6; get(0)
     * returns 7 and get(6) returns 6. Values are autoboxed Integer objects, so comparisons against
     * an int should unbox or use equals rather than ==.
     */
    public static List<Integer> numbers = new ArrayList<Integer>() {
        {
            add(7);
            add(1);
            add(5);
            add(3);
            add(2);
            add(4);
            add(6);
        }
    };

    /**
     * Starts at zero and nothing in this class reads or changes it. Being public, static and not
     * final, one value is shared by all code that touches the class in the process and can be
     * changed by any of it.
     */
    public static int counter = 0;
    /**
     * Same self-mapping pattern as the other vendor maps, with lowercase keys matched exactly;
     * "asus" also appears as a key in routerVendors, so the two maps overlap on that one name
     * while staying separate objects.
     */
    public static Map<String, String> pcVendors = new HashMap<String, String>() {
        {
            put("dell", "dell");
            put("giga", "giga");
            put("giga-byte", "giga-byte");
            put("asus", "asus");
            put("asustek", "asustek");
            put("microsoft", "microsoft");
        }
    };


    /**
     * Sixteen package names kept in insertion order in an ArrayList; unlike the sets above, a
     * repeated add here would store a second copy and contains scans linearly.
     */
    public static List<String> mapAndGamePackages = new ArrayList<String>() {
        {
            //MapAndGame
            add("com.google.android.apps.maps");
            add("com.here.app.maps");
            add("com.ea.game.simcitymobile_row");
            add("org.videolan.vlc.betav7neon");
            add("com.disney.frozensaga_goo");
            // This name is also in knownAppPackages, so the list and that set overlap on this one
            // entry while remaining independent collections.
            add("com.callapp.contacts");
            add("com.com2us.acefishing.normal.freefull.google.global.android.common");
            add("com.fitstar.pt");
            add("com.linecorp.LGTOYS");
            add("jp.naver.linecamera.android");
            add("jp.colopl.wcatkr");
            add("air.com.ea.game.monopolyslots_na");
            add("air.com.ea.game.monopolyslots_row");
            add("com.ea.game.dungeonkeeper_row");
            add("com.ea.game.dungeonkeeper_na");
            add("jp.colopl.slingshot");
        }
    };
}
