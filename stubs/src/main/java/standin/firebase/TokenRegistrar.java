package standin.firebase;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.Dependency;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Firebase's token backend (Firebase Installations and Play services' registration),
 * which can't be reached here. Registered in the manifest as a Firebase component, it gives
 * FirebaseMessaging an instance-id provider that issues this installation's push token itself: a
 * random token made on first use and kept in the app's preferences until deleted. The served
 * firebase-messaging library stays and asks it for the token as it would ask the real service.
 */
public class TokenRegistrar implements ComponentRegistrar {

    @Override
    public List<Component<?>> getComponents() {
        return Collections.singletonList(Component.builder(FirebaseInstanceIdInternal.class)
                .add(Dependency.required(Context.class))
                .factory(c -> new InstanceId(c.get(Context.class)))
                .build());
    }

    static class InstanceId implements FirebaseInstanceIdInternal {
        private static final String KEY = "token";
        private final SharedPreferences prefs;
        private final List<NewTokenListener> listeners = new ArrayList<>();

        InstanceId(Context context) {
            prefs = context.getSharedPreferences("standin_firebase_token", Context.MODE_PRIVATE);
        }

        @Override
        public String getId() {
            return getToken().substring(0, 22);
        }

        @Override
        public synchronized String getToken() {
            String token = prefs.getString(KEY, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "") + ":APA91b" + UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(KEY, token).apply();
                for (NewTokenListener l : listeners) {
                    l.onNewToken(token);
                }
            }
            return token;
        }

        @Override
        public Task<String> getTokenTask() {
            return Tasks.forResult(getToken());
        }

        @Override
        public synchronized void deleteToken(String senderId, String scope) {
            prefs.edit().remove(KEY).apply();
        }

        @Override
        public synchronized void addNewTokenListener(NewTokenListener listener) {
            listeners.add(listener);
        }
    }
}
