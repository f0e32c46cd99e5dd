package com.renvozo.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An undo/redo history of actions: push adds an action (dropping the oldest past the size limit)
 * and clears the redo stack; undo moves the last action to the redo stack, redo moves it back.
 * Listeners hear of each step and of the new undo/redo state. The history can be written to JSON
 * and read back.
 */
public class ActionChannel<T> {

    private static final Gson GSON = new Gson();
    private static final String DRAFT_FILE = "actions.json";

    private final int maxSize;
    private final ArrayList<T> actions = new ArrayList<>();
    private final Stack<T> stack = new Stack<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public ActionChannel() {
        this(Integer.MAX_VALUE);
    }

    public ActionChannel(int maxSize) {
        this.maxSize = maxSize;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void addObserver(Listener observer) {
        addListener(observer);
    }

    public synchronized void push(T action) {
        actions.add(action);
        while (actions.size() > maxSize) {
            actions.remove(0);
        }
        stack.clear();
        for (Listener listener : listeners) {
            listener.onPerform(action);
        }
        notifyState();
    }

    /** Takes back the last action; null when there is none. */
    public synchronized T undo() {
        if (!canUndo()) {
            return null;
        }
        T action = actions.remove(actions.size() - 1);
        stack.push(action);
        for (Listener listener : listeners) {
            listener.onUndo(action);
        }
        notifyState();
        return action;
    }

    /** Does the last undone action again; null when there is none. */
    public synchronized T redo() {
        if (!canRedo()) {
            return null;
        }
        T action = stack.pop();
        actions.add(action);
        for (Listener listener : listeners) {
            listener.onRedo(action);
        }
        notifyState();
        return action;
    }

    /** The last action done, or null. */
    public synchronized T peek() {
        return actions.isEmpty() ? null : actions.get(actions.size() - 1);
    }

    public synchronized boolean canUndo() {
        return !actions.isEmpty();
    }

    public synchronized boolean canRedo() {
        return !stack.isEmpty();
    }

    /** The actions done, oldest first. */
    public ArrayList<T> getActions() {
        return actions;
    }

    /** The actions undone, the next to redo on top. */
    public Stack<T> getStack() {
        return stack;
    }

    public List<T> getUndoActions() {
        return stack;
    }

    public synchronized void clear() {
        actions.clear();
        stack.clear();
        notifyState();
    }

    private void notifyState() {
        boolean undo = canUndo();
        boolean redo = canRedo();
        for (Listener listener : listeners) {
            listener.onActionChanged(undo, redo, undo || redo);
        }
    }

    /** The history as JSON: {"actions": [...], "undo": [...]}. */
    public synchronized String serialize() {
        JsonObject json = new JsonObject();
        json.add("actions", GSON.toJsonTree(actions));
        json.add("undo", GSON.toJsonTree(stack));
        return json.toString();
    }

    public String getCurrent() {
        return serialize();
    }

    /** Replaces the history with the one in the JSON; text that doesn't parse leaves it empty. */
    public synchronized void load(String serialized, Class<T> type) {
        actions.clear();
        stack.clear();
        if (serialized == null || serialized.isEmpty()) {
            return;
        }
        try {
            JsonObject json = JsonParser.parseString(serialized).getAsJsonObject();
            read(json.getAsJsonArray("actions"), type, actions);
            read(json.getAsJsonArray("undo"), type, stack);
        } catch (RuntimeException e) {
            actions.clear();
            stack.clear();
        }
    }

    /** Reads the history saved in the draft's folder. */
    public void loadFromDraft(String draftDirPath, Class<T> type) {
        File file = new File(draftDirPath, DRAFT_FILE);
        try {
            load(file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null, type);
        } catch (IOException e) {
            load(null, type);
        }
    }

    private static <T> void read(JsonArray array, Class<T> type, List<T> into) {
        if (array != null) {
            for (JsonElement element : array) {
                into.add(GSON.fromJson(element, type));
            }
        }
    }

    @Override
    public synchronized String toString() {
        return "ActionChannel{actions=" + actions.size() + ", undone=" + stack.size() + "}";
    }

    /** Hears of each step of the history. */
    public abstract class Listener {

        /** The new state: whether undo and redo are possible, and whether there is any history. */
        public abstract void onActionChanged(boolean canUndo, boolean canRedo, boolean hasHistory);

        public abstract void onPerform(T action);

        public void onUndo(T action) {
        }

        public void onRedo(T action) {
        }
    }

    /** A Listener under the names of the cutout history. */
    public abstract class Observer extends Listener {

        public abstract void onStateChanged(boolean canUndo, boolean canRedo, boolean hasHistory);

        public void onPushed(T action) {
        }

        @Override
        public final void onActionChanged(boolean canUndo, boolean canRedo, boolean hasHistory) {
            onStateChanged(canUndo, canRedo, hasHistory);
        }

        @Override
        public final void onPerform(T action) {
            onPushed(action);
        }
    }

    /** A Listener under the names of the daub history. */
    public abstract class ActionCallback extends Listener {

        public abstract void refreshUndoRedoState(boolean canUndo, boolean canRedo, boolean hasHistory);

        public abstract void onNewAction(T action);

        public abstract void onUndoAction(T action);

        public abstract void onRedoAction(T action);

        @Override
        public final void onActionChanged(boolean canUndo, boolean canRedo, boolean hasHistory) {
            refreshUndoRedoState(canUndo, canRedo, hasHistory);
        }

        @Override
        public final void onPerform(T action) {
            onNewAction(action);
        }

        @Override
        public final void onUndo(T action) {
            onUndoAction(action);
        }

        @Override
        public final void onRedo(T action) {
            onRedoAction(action);
        }
    }
}
