/*
 * Drives the door-open buttons on the video controls: one main button and three per-door buttons.
 * For a door-station device, loadDoors reads that camera's door rows from a content provider, sets
 * the door icons and decides multi-door mode. In single-door mode the main button opens door 0 and
 * shows its state; in multi-door mode it toggles the row of door buttons, which auto-hide after
 * ten seconds. Opening goes through the device API controller, and a door whose contact delay is
 * zero stays open until a second tap sends a close request. Contact states and event-bus open-door
 * events keep each door's selected icon in sync with the device.
 */
package ru.brinetia.intercom.ui._root.player.video_control_view;

import android.database.Cursor;
import android.view.View;

import com.evsaria.dev.android.app.SupAndroid;
import com.evsaria.dev.android.tools.ToolsToast;
import com.evsaria.dev.android.tools.ToolsView;
import com.evsaria.dev.android.views.views.ViewIcon;
import com.evsaria.dev.java.classes.Subscription;
import com.evsaria.dev.java.classes.callbacks.Callback;
import com.evsaria.dev.java.libs.debug.Debug;
import com.evsaria.dev.java.libs.eventBus.EventBusSubscriber;
import com.evsaria.dev.java.tools.ToolsThreads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import kotlin.Unit;

import ru.brinetia.intercom.R;
import ru.brinetia.intercom.app.Constants;
import ru.brinetia.intercom.app.migrator.KOTLIN_MIGRATOR;
import ru.brinetia.intercom.controllers.api.http.door.RDoorClose;
import ru.brinetia.intercom.controllers.database.Contract;
import ru.brinetia.intercom.controllers.devices.ControllerDevices;
import ru.brinetia.intercom.controllers.journal.ControllerJournal;
import ru.brinetia.intercom.models.Device;
import ru.brinetia.intercom.models.device.Controller;

public class LogicOpen {

    /**
     * Milliseconds; used both as the scheduled hide delay and as the offset for the hideTime
     * deadline.
     */
    private static final int HIDE_DELAY = 10000; // 10 sec

    private final VideoController videoController;
    private final List<Door>            doors   = new ArrayList<>();
    private EventBusSubscriber eventBus      = new EventBusSubscriber();
    private List<Controller.Contact> mContacts = new ArrayList<>();
    private final ViewIcon openMain;

    private Callback onOpen;
    /**
     * Timestamp of the latest close request; an error callback acts only while it still matches,
     * so zero after stop silences all pending ones.
     */
    private long requestKey = 0;
    private boolean isMultiDoor = false;
    /**
     * Deadline for auto-hiding; each showButtons pushes it forward, so an older scheduled check
     * that fires before the new deadline does nothing.
     */
    private long hideTime;

    public LogicOpen(VideoController videoController, View view) {
        this.videoController = videoController;
        openMain = view.findViewById(R.id.open_main);

        // A door's position equals its index here, and event ids and contact numbers index this
        // list directly, so they must fall in 0..2.
        doors.add(new Door(0, view.findViewById(R.id.open_1)));
        doors.add(new Door(1, view.findViewById(R.id.open_2)));
        doors.add(new Door(2, view.findViewById(R.id.open_3)));

        openMain.setOnClickListener(v -> onMainButtonClicked());
        // Stays invisible until onDeviceChanged fades it in for a door station.
        openMain.setVisibility(View.INVISIBLE);
    }

    public void onDeviceChanged() {
        // Non-door devices only fade the main button out; the door data is not touched.
        if (videoController.getDevice().getDeviceType() != Device.DeviceType.DOOR_STATION) {
            ToolsView.INSTANCE.toAlpha(openMain);
        } else {
            ToolsView.INSTANCE.fromAlpha(openMain);
            loadDoors();
        }
    }

    public void stop() {
        openMain.setEnabled(false);
        requestKey = 0;

        hideButtons();
    }

    public void onPlayerStart() {
        if (videoController.getDevice() != null && Constants.INSTANCE.isSupportDoors(videoController.getDevice().getModel())) {
            openMain.setEnabled(true);
        } else {
            openMain.setEnabled(false);
        }

        // Contact states are applied before subscribing, so later events override the initial
        // snapshot.
        updateContactsButtons(ControllerDevices.getController(videoController.getDevice().getId()).getContacts());

        eventBus.subscribe(KOTLIN_MIGRATOR.INSTANCE.kclass_EventOpenDoorController(), event -> {
            // Events for other devices are ignored.
            if (event.getDevice().getId() == videoController.getDevice().getId()) {
                doors.get(event.getId()).setIconSelected(event.getStatus());
            }
            return Unit.INSTANCE;
        });
    }

    public void loadDoors() {
        // Clears every selection before reloading so no door keeps a state from the previous
        // device.
        for (int i = 0; i < doors.size(); i++) {
            doors.get(i).setIconSelected(false);
        }

        // Rows are assigned to doors in cursor order, so at most three rows fit the list.
        Cursor c = SupAndroid.INSTANCE.getAppContext().getContentResolver().query(Contract.Doors.CONTENT_URI, null, "camera_id=" + videoController.getDevice().getId(), null, null);
        int cc = 0;
        int c2 = 0;
        while (c.moveToNext()) {
            doors.get(cc).setParams(c);
            if (doors.get(cc).enable) c2++;
            cc++;
        }
        c.close();

        // Multi-door only when the controller type is not 1 and more than one door is enabled; two
        // enabled doors with type 2 gives true, while type 1 always gives false.
        isMultiDoor = !(videoController.getDevice().getControllerType() == 1 || c2 <= 1);
    }

    private void updateContactsButtons(ArrayList<Controller.Contact> contacts) {
        if (contacts != null && !contacts.isEmpty()) {
            for (int i = 0; i < contacts.size(); i++) {
                Controller.Contact contact = contacts.get(i);
                // Maps the contact's number to a door and stores i, its position in mContacts,
                // which getDelay uses to look up that door's delay.
                doors.get(contact.getNumber()).index = i;
                doors.get(contact.getNumber()).setIconSelected(contact.getStatus());
            }
        }
        mContacts = contacts;
    }

    private void onMainButtonClicked() {
        // In single-door mode the main button stands in for door 0.
        if (isMultiDoor)
            switchButtonsVisible();
        else
            doors.get(0).onClick();
    }

    private void switchButtonsVisible() {
        boolean show = false;

        // If any door button is visible, the row counts as shown and a click hides it.
        for (Door d : doors) {
            if (show || d.view.getVisibility() == View.VISIBLE) {
                show = true;
                break;
            }
        }

        if (show) hideButtons();
        else showButtons();
    }

    public void hideButtons() {
        if (!isMultiDoor) return;
        // Each button is set GONE only after its fade ends, so hidden buttons take no layout space
        // or clicks.
        for (Door d : doors) ToolsView.INSTANCE.toAlpha(d.view, () -> {
            d.view.setVisibility(View.GONE);
            return Unit.INSTANCE;
        });
    }

    private void showButtons() {
        if (!isMultiDoor) return;
        for (Door d : doors) {
            // Disabled doors are faded out even while the row is being shown.
            if (d.enable) ToolsView.INSTANCE.fromAlpha(d.view);
            else ToolsView.INSTANCE.toAlpha(d.view, () -> {
                d.view.setVisibility(View.GONE);
                return Unit.INSTANCE;
            });
        }

        hideTime = System.currentTimeMillis() + HIDE_DELAY;

        ToolsThreads.INSTANCE.main(HIDE_DELAY, () -> {
            if (hideTime <= System.currentTimeMillis()) hideButtons();
            return Unit.INSTANCE;
        });
    }

    private void sendCloseRequest(Door door) {
        // Close duration in seconds: a base of 6 plus every contact delay, sent in milliseconds;
        // delays of 0 and 3 give 9, sent as 9000.
        int closeTime = 6;

        door.setIconSelected(false);
        Device device = videoController.getDevice();
        if (mContacts != null && mContacts.size() > 0) {
            for (Controller.Contact contact : mContacts) {
                closeTime += contact.getDelay();
            }
        }

        requestKey = System.currentTimeMillis();
        long key = requestKey;
        new RDoorClose(device, door.position, closeTime * 1000)
                .onComplete(r -> Unit.INSTANCE)
                .onError(e -> {
                    // Ignores errors from a superseded or stopped request; on a timeout the icon
                    // goes back to selected because the close did not take effect.
                    if (requestKey != key) return Unit.INSTANCE;
                    if (e instanceof TimeoutException) {
                        door.setIconSelected(true);
                        ToolsToast.INSTANCE.showSnackIfLocked(openMain, R.string.app_error_not_available_device);
                    }
                    return Unit.INSTANCE;
                })
                .send();
    }

    private void sendOpenRequest(Door door) {
        // The icon is selected before the request so the tap shows at once.
        door.setIconSelected(true);
        Device device = videoController.getDevice();
        // DK103 devices also get journal entries: one when the open is sent and one when it
        // succeeds.
        if (device.isModel("DK103")) {
            ControllerJournal.INSTANCE.logDoorOpen(device.getName(), door.name);
        }
        videoController.getDeviceAPIController().open(door.position,
                () -> {
                    if (device.isModel("DK103")) {
                        ControllerJournal.INSTANCE.logDoorClosed(device.getName(), door.name);
                    }
                    // On success the icon unselects after the door's delay, unless the door is
                    // endless.
                    door.unselectAfterDelay();
                    if (onOpen != null) onOpen.callback();
                }, e -> {
                    // Errors also schedule the unselect; a timeout then unselects at once and
                    // shows a snackbar.
                    door.unselectAfterDelay();
                    Debug.INSTANCE.err(e);
                    if (e instanceof TimeoutException) {
                        door.setIconSelected(false);
                        ToolsToast.INSTANCE.showSnackIfLocked(openMain, R.string.app_error_not_available_device);
                    }
                });
    }

    public void setOnOpen(Callback c) {
        this.onOpen = c;
    }

    private class Door {

        private final ViewIcon view;

        private int position;
        /**
         * Index into mContacts for this door's delay; stays 0 until updateContactsButtons sets it.
         */
        private int index = 0;
        private int icon;
        private boolean enable;
        private String name;

        private Subscription unselectSubscription;

        private Door(int position, ViewIcon view) {
            this.view = view;
            this.position = position;
            view.setVisibility(View.GONE);
            view.setOnClickListener(v -> onClick());
        }

        public int getDelay() {
            // Delay in seconds, falling back to 1 when no contact covers this index; with two
            // contacts, index 2 gives 1.
            if (mContacts.size() <= index) return 1;
            return mContacts.get(index).getDelay();
        }

        public void onClick() {
            // Unselected opens; selected and endless closes; selected with a nonzero delay does
            // nothing, because the auto-unselect is still pending.
            if (!isIconSelected()) sendOpenRequest(this);
            else if (isEndless()) sendCloseRequest(this);
        }

        private void setParams(Cursor c) {
            icon = c.getInt(c.getColumnIndex("icon"));
            enable = c.getInt(c.getColumnIndex("enable")) > 0;
            name = c.getString(c.getColumnIndex("name"));

            // The stored icon value indexes the OPEN_ICONS array.
            view.setImageResource(Constants.INSTANCE.getOPEN_ICONS()[icon]);
        }

        private boolean isIconSelected() {
            // In single-door mode, door 0's state lives on the main button instead of its own
            // view.
            if (position == 0 && !isMultiDoor) return openMain.isIconSelected();
            else return view.isIconSelected();
        }

        private void setIconSelected(boolean b) {
            // Cancels any pending auto-unselect so an earlier timer cannot overwrite this explicit
            // state.
            if (unselectSubscription != null) unselectSubscription.unsubscribe();
            if (position == 0 && !isMultiDoor) openMain.setIconSelected(b);
            else view.setIconSelected(b);
        }

        private boolean isEndless() {
            return getDelay() == 0;
        }

        private void unselectAfterDelay() {
            if (unselectSubscription != null) unselectSubscription.unsubscribe();
            // Endless doors stay selected until a close request or an event clears them.
            if (isEndless()) return;
            unselectSubscription = ToolsThreads.INSTANCE.main(getDelay() * 1000, () -> {
                setIconSelected(false);
                return Unit.INSTANCE;
            });

        }

    }


}
