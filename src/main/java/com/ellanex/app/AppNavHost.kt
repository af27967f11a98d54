/*
 * Keeps the whole app's navigation in one Compose string, `screen`, and renders the matching
 * screen through a `when`. The callbacks handed to each screen write their arguments into
 * remembered state and then change `screen`. Long-running effects collect outside event flows
 * (notifications, deep links, social-login errors, dashboard links, incoming calls) and the
 * session-expiry flag, and each of these can switch screens too. `incomingCall` drives two things:
 * a looping ringtone player, through a keyed effect, and a full-screen accept/reject overlay drawn
 * above whatever screen is current.
 */
package com.ellanex.app

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Root navigation host: keeps the current screen and its arguments, shows the offline banner
 * and overlays the incoming-call screen above everything else.
 */
internal class AppNavHost(private val isOnline: State<Boolean>) {
   /**
    * Because `invoke` is an operator, an instance is rendered by calling it like a function. All
    * navigation state below is held with `remember`, so it survives recomposition but is lost when
    * the host leaves composition.
    */
   @Composable
   operator fun invoke() {
      // Starts on "home". Any value that matches no `when` branch, including "login", falls
      // through to the `else` branch and shows LoginScreen.
      var screen by remember { mutableStateOf("home") }
      // Read by the "spec" screen and by nothing else in the `when`. It is written by home,
      // trainees, profile, chat thread, deep links and dashboard links before they move to "spec"
      // or "specDashboard".
      var specHandle by remember { mutableStateOf("") }
      var specChatUserId by remember { mutableStateOf(0) }
      var specChatName by remember { mutableStateOf("") }
      // Back target of the chat list: "profile", "home" or "spec", depending on which path last
      // set it before showing "chats".
      var chatReturnScreen by remember { mutableStateOf("profile") }
      // Arguments for "chatThread". The chat list fills all five, and the direct-chat path sets
      // only id, title and picture.
      var chatConvId by remember { mutableStateOf(0) }
      var chatConvTitle by remember { mutableStateOf("") }
      var chatConvPic by remember { mutableStateOf("") }
      var chatConvSession by remember { mutableStateOf(0) }
      var chatConvHandle by remember { mutableStateOf("") }
      // Shared arguments of "call". Profile, booking detail, chat thread and the accept button
      // each set both values before switching.
      var callSessionId by remember { mutableStateOf(0) }
      var callTitle by remember { mutableStateOf("") }
      // Non-null means a call is ringing. It controls the overlay at the bottom and, through the
      // keyed effect below, the ringtone.
      var incomingCall by remember { mutableStateOf<IncomingCallInfo?>(null) }
      val context = LocalContext.current

      // Looping ringtone player for incoming calls; null when it cannot be prepared.
      val incomingRinger = remember {
         // `prepare()` runs synchronously inside `remember`, so it happens once per host. Any
         // exception during setup leaves the player null, and every later use checks for that.
         try {
            MediaPlayer().apply {
               setAudioAttributes(
                  AudioAttributes.Builder()
                     .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                     .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                     .setLegacyStreamType(AudioManager.STREAM_RING)
                     .build()
               )
               setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
               isLooping = true
               prepare()
            }
         } catch (e: Exception) {
            null
         }
      }

      // Keyed on `incomingCall`, so each change disposes the previous run first, which pauses the
      // player, and then starts or pauses it again. Because the code pauses rather than stops, a
      // later call resumes the ringtone from where it left off.
      DisposableEffect(incomingCall) {
         if (incomingCall != null) {
            incomingRinger?.let {
               // MediaPlayer can throw when it is in an unexpected state. The exception is
               // swallowed, so a broken player only means silence, not a crash.
               try {
                  it.start()
               } catch (e: Exception) {
               }
            }
         } else {
            try {
               // `isPlaying` is checked first so that `pause()` is never asked of a player that is
               // not playing.
               if (incomingRinger != null && incomingRinger.isPlaying) {
                  incomingRinger.pause()
               }
            } catch (e: Exception) {
            }
         }
         // Runs both when the key changes and when the host leaves composition, so the ringtone
         // never outlives the call or the screen.
         onDispose {
            try {
               if (incomingRinger != null && incomingRinger.isPlaying) {
                  incomingRinger.pause()
               }
            } catch (e: Exception) {
            }
         }
      }

      // The player is released when the host leaves composition (the activity is recreated or
      // closed); the next host prepares its own.
      DisposableEffect(incomingRinger) {
         onDispose { incomingRinger?.release() }
      }

      // Runs for the host's lifetime. Each emitted value replaces `incomingCall`, so a second call
      // arriving while one is shown takes over the overlay.
      LaunchedEffect(Unit) {
         ChatWs.incomingCalls.collect { incomingCall = it }
      }

      // Set only by the profile's booking callback. While it is null, "bookingDetail" falls back
      // to a ProfileScreen.
      var selectedBooking by remember { mutableStateOf<HomeApi.Booking?>(null) }
      // Changed only by dashboard links; otherwise "specialist" is what SpecialistDashboardScreen
      // receives.
      var specDashboardRole by remember { mutableStateOf("specialist") }
      // Shown by LoginScreen. Every place that sets one of these two also nulls the other, so at
      // most one is non-null after any update.
      var socialMsg by remember { mutableStateOf<String?>(null) }
      var socialErr by remember { mutableStateOf<String?>(null) }
      val scope = rememberCoroutineScope()
      var notifLinkState by remember { mutableStateOf(0 to "") }

      // A notification naming a chat or the profile opens that screen; home is where back leads.
      LaunchedEffect(Unit) {
         // The second element of the link is used unchanged as the screen name, so a name matching
         // no branch ends on the login screen.
         NotifRouter.links.collect {
            notifLinkState = it
            chatReturnScreen = "home"
            screen = it.second
         }
      }

      LaunchedEffect(Unit) {
         // Each handle sets `specHandle` and then `screen` inside a new coroutine on the
         // composition scope, not directly in the collector.
         MainActivity.specLinks.collect { h ->
            scope.launch {
               specHandle = h
               screen = "spec"
            }
         }
      }

      LaunchedEffect(Unit) {
         // A social-login error always lands on the login screen, with the error set and any
         // success text cleared.
         AuthClient.socialErrors.collect { err ->
            socialErr = err
            socialMsg = null
            screen = "login"
         }
      }

      // An expired session takes the user to sign in once: consume() clears the flag, so this
      // effect, keyed on it, acts again only on the next expiry.
      LaunchedEffect(SessionEvents.expired) {
         // The effect also runs on first composition and whenever the flag turns false, so it acts
         // only while the flag is true.
         if (SessionEvents.expired) {
            SessionEvents.consume()
            // Fixed error text for LoginScreen; clearing `socialMsg` keeps only this text visible.
            socialErr = "\u0627\u0646\u062a\u0647\u062a \u062c\u0644\u0633\u062a\u0643\u060c \u0633\u062c\u0651\u0644 \u0627\u0644\u062f\u062e\u0648\u0644 \u0645\u0646 \u062c\u062f\u064a\u062f"
            socialMsg = null
            screen = "login"
         }
      }

      // Exchanges a one-time login token and moves to the home screen on success.
      fun consumeOtt(ott: String) {
         // `exchangeOtt` suspends in the composition scope. On success the user moves home with a
         // success text; on failure the screen stays where it is.
         scope.launch {
            try {
               AuthClient.exchangeOtt(ott)
               socialMsg = "\u062a\u0645 \u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062f\u062e\u0648\u0644 \u0628\u0646\u062c\u0627\u062d"
               socialErr = null
               screen = "home"
            } catch (e: Exception) {
               // Uses the exception's message, and falls back to a fixed text when the message is
               // null.
               socialErr = e.message ?: "\u0641\u0634\u0644 \u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062f\u062e\u0648\u0644"
               socialMsg = null
            }
         }
      }

      // Reassigned on every recomposition, so the handler always refers to this composition's
      // `consumeOtt` and scope. `drainPendingOtt` is called right after it is set.
      MainActivity.pendingOttHandler = ::consumeOtt
      MainActivity.drainPendingOtt()

      LaunchedEffect(Unit) {
         // Destructures each link into handle and role. Setting `chatReturnScreen` to "spec" makes
         // a later back press from the chat list return to the specialist profile.
         MainActivity.dashboardLinks.collect { (handle, role) ->
            specHandle = handle
            specDashboardRole = role
            chatReturnScreen = "spec"
            screen = "specDashboard"
         }
      }

      // Banner on top; the screen area gets all remaining height through `weight(1f)`.
      Column(Modifier.fillMaxSize()) {
         // Reading `isOnline.value` here makes the banner animate in and out whenever connectivity
         // state changes.
         AnimatedVisibility(
            visible = !isOnline.value,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut()
         ) {
            Box(
               Modifier.fillMaxWidth().background(Color(0xFFB00020)).padding(vertical = 6.dp),
               contentAlignment = Alignment.Center
            ) {
               Text(
                  "\u0644\u0627 \u064a\u0648\u062c\u062f \u0627\u062a\u0635\u0627\u0644 \u0628\u0627\u0644\u0625\u0646\u062a\u0631\u0646\u062a",
                  color = Color.White,
                  fontSize = 13.sp
               )
            }
         }

         // A Box, so the incoming-call overlay declared after the `when` is drawn on top of the
         // current screen.
         Box(Modifier.weight(1f)) {
            when (screen) {
               "register" -> RegisterScreen({ screen = "login" })
               "reset" -> ResetFlowScreen({ screen = "login" })
               "home" -> HomeScreen(
                  { guest, role, handle ->
                     if (guest) {
                        screen = "login"
                     } else if (role != "specialist" && role != "trainee" && !HomeApi.isSpecialistOrTrainee()) {
                        screen = "profile"
                     } else {
                        specHandle = handle.ifEmpty { HomeApi.cachedUserHandle }.ifEmpty { "me" }
                        screen = "spec"
                     }
                  },
                  { h ->
                     specHandle = h
                     screen = "spec"
                  },
                  { screen = "trainees" },
                  {
                     chatReturnScreen = "home"
                     screen = "chats"
                  }
               )
               "trainees" -> TraineesScreen(
                  { screen = "home" },
                  { h ->
                     specHandle = h
                     screen = "spec"
                  },
                  { screen = "traineeApply" }
               )
               "traineeApply" -> TraineeApplyScreen({ screen = "trainees" }, { screen = "login" })
               "profile" -> ProfileScreen(
                  { screen = "home" },
                  { screen = "home" },
                  { screen = "accountEdit" },
                  {
                     chatReturnScreen = "profile"
                     screen = "chats"
                  },
                  { id, name ->
                     callSessionId = id
                     callTitle = name
                     screen = "call"
                  },
                  { b ->
                     selectedBooking = b
                     screen = "bookingDetail"
                  },
                  { h ->
                     specHandle = h.ifEmpty { "me" }
                     screen = "spec"
                  }
               )
               "bookingDetail" -> selectedBooking?.let { b ->
                  BookingDetailScreen(
                     b,
                     { screen = "profile" },
                     { id ->
                        callSessionId = id
                        // The call title comes from the booking's `withName`, not from any value
                        // passed back by the screen.
                        callTitle = b.withName
                        screen = "call"
                     }
                  )
               } ?: ProfileScreen({ screen = "home" }, { screen = "home" })
               "call" -> CallScreen(callSessionId, callTitle, { screen = "profile" })
               "chats" -> ChatListScreen(
                  { screen = chatReturnScreen },
                  { id, title, pic ->
                     chatConvId = id
                     chatConvTitle = title
                     chatConvPic = pic
                     // If the cache is null or holds no conversation with this id, the session
                     // becomes 0 and the handle becomes "".
                     val conv = HomeApi.cachedConversations()?.firstOrNull { it.id == id }
                     chatConvSession = conv?.sessionId ?: 0
                     chatConvHandle = conv?.handle ?: ""
                     screen = "chatThread"
                  },
                  { screen = "login" }
               )
               "chatThread" -> ChatThreadScreen(
                  chatConvId,
                  chatConvTitle,
                  chatConvPic,
                  chatConvSession,
                  chatConvHandle,
                  { screen = "chats" },
                  { screen = "login" },
                  { sid, t ->
                     callSessionId = sid
                     callTitle = t
                     screen = "call"
                  },
                  { h ->
                     specHandle = h
                     screen = "spec"
                  }
               )
               "accountEdit" -> AccountSettingsScreen({ screen = "profile" }, { screen = "login" }, { screen = "home" })
               "spec" -> SpecialistProfileScreen(
                  specHandle,
                  { screen = "home" },
                  { screen = "login" },
                  { id, name ->
                     specChatUserId = id.toIntOrNull() ?: 0
                     specChatName = name
                     screen = "specChat"
                  },
                  { screen = "accountEdit" },
                  { screen = "specDashboard" }
               )
               "specDashboard" -> SpecialistDashboardScreen(specDashboardRole, { screen = "spec" }, { screen = "home" })
               "specChat" -> DirectChatScreen(
                  specChatUserId,
                  specChatName,
                  { id ->
                     chatConvId = id
                     // An empty name is replaced by a fixed title, and the picture is cleared
                     // before the thread opens.
                     chatConvTitle = if (specChatName.isEmpty()) "\u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629" else specChatName
                     chatConvPic = ""
                     screen = "chatThread"
                  },
                  { screen = "spec" }
               )
               else -> LoginScreen(
                  { screen = "register" },
                  { screen = "reset" },
                  { screen = "home" },
                  { screen = "home" },
                  socialMsg,
                  socialErr
               )
            }

            // Full-screen incoming call overlay
            val call = incomingCall
            // `call` is a local copy, so the button callbacks below still hold the caller's data
            // after `incomingCall` is set to null.
            if (call != null) {
               Box(
                  Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.94f)).padding(24.dp),
                  contentAlignment = Alignment.Center
               ) {
                  Column(
                     verticalArrangement = Arrangement.Center,
                     horizontalAlignment = Alignment.CenterHorizontally
                  ) {
                     // Avatar at 100 dp, built from the caller's avatar and name.
                     NetworkAvatar(call.callerAvatar, call.callerName, 100.dp)
                     Spacer(Modifier.height(20.dp))
                     Text(call.callerName, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                     Spacer(Modifier.height(8.dp))
                     Text(
                        if (call.isVideo)
                           "\u0645\u0643\u0627\u0644\u0645\u0629 \u0641\u064a\u062f\u064a\u0648 \u0648\u0627\u0631\u062f\u0629..."
                        else
                           "\u0645\u0643\u0627\u0644\u0645\u0629 \u0635\u0648\u062a\u064a\u0629 \u0648\u0627\u0631\u062f\u0629...",
                        color = ellanexAccent,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium
                     )
                     Spacer(Modifier.height(54.dp))
                     Row(
                        Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                     ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                           // Reject clears `incomingCall` first, which hides the overlay and
                           // pauses the ringtone through the keyed effect. It then sends the
                           // reject with the caller and session ids.
                           IconButton(
                              onClick = {
                                 incomingCall = null
                                 ChatWs.sendRejectCall(call.callerId, call.sessionId)
                              },
                              modifier = Modifier.size(68.dp).clip(CircleShape).background(Color(0xFFEF4444))
                           ) {
                              Icon(Icons.Filled.Close, contentDescription = null, tint = Color.White)
                           }
                           Spacer(Modifier.height(8.dp))
                           Text("\u0631\u0641\u0636", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                           // Accept clears the overlay and opens "call" with the incoming session
                           // id and the caller's name as title. Nothing is sent from here.
                           IconButton(
                              onClick = {
                                 incomingCall = null
                                 callSessionId = call.sessionId
                                 callTitle = call.callerName
                                 screen = "call"
                              },
                              modifier = Modifier.size(68.dp).clip(CircleShape).background(Color(0xFF10B981))
                           ) {
                              Icon(Icons.Filled.Call, contentDescription = null, tint = Color.White)
                           }
                           Spacer(Modifier.height(8.dp))
                           Text("\u0631\u062f", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                     }
                  }
               }
            }
         }
      }
   }
}
