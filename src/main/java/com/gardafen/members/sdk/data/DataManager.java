/*
 * Moves the current user's first and last name, member ID and username, plus top-level secure
 * screens, between the database and the fields of a shared singleton. migrateToMemory copies these
 * values out, blanks them in the user row and deletes the screens from the database.
 * migrateToDbAsync writes them back on a background thread. The migrating flag and this object's
 * monitor make migrateToMemory wait until a write-back still in progress has finished.
 * dataInMemory records which side holds the data, and both migrations do nothing when Misc.isSdk()
 * returns true.
 */
package com.gardafen.members.sdk.data;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.utils.Misc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class DataManager {

  /**
   * Created lazily by getInstance; it is public, so code that reads it directly may see null
   * before the first getInstance call.
   */
  public static DataManager instance;

  public static synchronized DataManager getInstance() {
    if (instance == null) {
      instance = new DataManager();
    }
    return instance;
  }

  public final HashMap<String, Screen> secureScreenByIdentifiers = new HashMap<>();
  public final HashMap<String, Screen> secureScreenByNames = new HashMap<>();

  public String firstName;
  public String lastName;
  public int memberID;
  public String username;

  public boolean dataInMemory = false;

  private boolean migrating = false;

  /**
   * Migrate user data and secure screens to memory.
   */
  public synchronized void migrateToMemory() {
    boolean interrupted = false;
    // wait() releases this object's lock, so the background thread can enter its synchronized
    // block, clear migrating and call notifyAll.
    while (migrating) {
      try {
        wait();
      } catch (InterruptedException e) {
        // An interrupt does not end the wait, so this method never goes on while a write-back is
        // running; the interrupt flag is set again after the loop.
        interrupted = true;
      }
    }
    if (interrupted) Thread.currentThread().interrupt();
    // When the data is already in memory this returns at once, so a second call cannot copy the
    // blanked database values over the in-memory ones.
    if (dataInMemory || Misc.isSdk()) return;
    dataInMemory = true;

    ApiInstance.data.currentUser();

    saveUserToMemory(ApiInstance.currentUser);
    for (Screen screen : ApiInstance.data.getSecureScreens()) {
      saveScreenToMemory(screen);
    }
  }

  /** Migrate user data and secure screens back to the database on a background thread. */
  public synchronized void migrateToDbAsync(final OnCompleteListener listener) {
    if (!dataInMemory || Misc.isSdk()) {
      // In the no-op case the listener runs on the calling thread before this method returns.
      if (listener != null) listener.complete();
      return;
    }
    // Both flags are set under the lock before the thread starts, so a concurrent migrateToMemory
    // waits rather than reading state that is half restored.
    dataInMemory = false;
    migrating = true;
    Thread migrationThread = new Thread(
        new Runnable() {
          @Override
          public void run() {
            try {
              migrateToDb();
            } finally {
              // The flag is cleared in finally so that waiters are released even if migrateToDb
              // throws. In that case the exception leaves run() and the listener is not called.
              synchronized (DataManager.this) {
                migrating = false;
                DataManager.this.notifyAll();
              }
            }
            // The listener runs outside the lock and after waiting threads have been woken.
            if (listener != null) listener.complete();
          }
        },
        "td__DataManager migrateToDbAsync");
    migrationThread.start();
  }

  /**
   * Runs on the background thread without holding this object's lock. Each in-memory value is
   * reset as soon as it is written back to the user row.
   */
  private void migrateToDb() {
    ApiInstance.data.currentUser();
    if (ApiInstance.currentUser != null) {
      ApiInstance.currentUser.setFirstName(firstName);
      this.firstName = null;
      ApiInstance.currentUser.setLastName(lastName);
      this.lastName = null;
      ApiInstance.currentUser.setMemberID(memberID);
      this.memberID = 0;
      ApiInstance.currentUser.setUsername(username);
      this.username = null;
      ApiInstance.currentUser.save();
    }

    ArrayList<Screen> screens = new ArrayList<>();
    Iterator<Map.Entry<String, Screen>> it = secureScreenByIdentifiers.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, Screen> pair = it.next();
      Screen screen = pair.getValue();
      // Entries are removed through the iterator, which keeps the loop from failing while the map
      // is changed. The matching entry in the name map is removed at the same time.
      it.remove();
      secureScreenByNames.remove(screen.name);
      screens.add(screen);
    }
    ApiInstance.data.saveScreens(screens);
  }

  /**
   * Copies each value, then clears it on the user row and saves the row, so the database holds
   * blank values while the data is in memory.
   */
  public void saveUserToMemory(User user) {
    if (user == null) return;
    this.firstName = user.getFirstNameDirect();
    user.setFirstName(null);
    this.lastName = user.getLastNameDirect();
    user.setLastName(null);
    this.memberID = user.getMemberIDDirect();
    user.setMemberID(0);
    this.username = user.getUsernameDirect();
    user.setUsername(null);
    user.save();
  }

  public void saveScreenToMemory(Screen screen) {
    if (screen == null) return;
    // Child screens are skipped and stay in the database. A screen with the same identifier or
    // name as an earlier one replaces that entry in the map.
    if (screen.parentScreen != null) return;
    ApiInstance.data.deleteScreenFromDb(screen);
    secureScreenByIdentifiers.put(screen.identifier, screen);
    secureScreenByNames.put(screen.name, screen);
  }

  public interface OnCompleteListener {
    void complete();
  }
}
