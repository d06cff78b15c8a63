/*
 * Abstract base for a runnable test scenario, holding its name, description, optional meta text,
 * whether it accepts a file, its last TestResultModel and progress counters (current, total,
 * phase). Both execute overloads return null and stop does nothing unless a subclass overrides
 * them. The static toJSON reads these values through the getters to build a status snapshot, so
 * getter overrides in subclasses also change the JSON output.
 */
package com.fenrinex.uhg.api.scenarios;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ScenarioModel {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private String name;
    private String description;
    private String meta;
    private TestResultModel result;
    private boolean fileSupport;

    /**
     * Progress of a running scenario: current counts up toward total, and phase is a free-text
     * label for the current stage.
     */
    private int current;
    private int total;
    private String phase;

    public ScenarioModel(String name, String description, boolean fileSupport) {
        this.name = name;
        this.description = description;
        this.fileSupport = fileSupport;

        // Only current is set explicitly. total keeps the int default 0, and phase and result stay
        // null until their setters are called.
        this.current = 0;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public TestResultModel getResult() {
        return result;
    }

    public void setResult(TestResultModel result) {
        this.result = result;
    }

    public boolean isFileSupport() {
        return fileSupport;
    }

    public void setFileSupport(boolean fileSupport) {
        this.fileSupport = fileSupport;
    }

    public int getCurrent() {
        return current;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getPhase() {
        return phase;
    }

    public void setPhase(String phase) {
        this.phase = phase;
    }

    /**
     * Base version returns a null future instead of a completed one, so callers get null unless
     * the subclass overrides this.
     */
    public CompletableFuture<TestResultModel> execute() {
        return null;
    }

    /**
     * File-driven variant, paired with the fileSupport flag. It also returns null here.
     */
    public CompletableFuture<TestResultModel> execute(String filePath) {
        return null;
    }

    public void stop() {
    }

    /**
     * In org.json, putting a null value removes the key, so a null name, description or phase is
     * left out of the object instead of stored as null.
     */
    public static JSONObject toJSON(ScenarioModel scenarioModel) {
        JSONObject json = new JSONObject();
        json.put("name", scenarioModel.getName());
        json.put("description", scenarioModel.getDescription());
        json.put("fileSupport", scenarioModel.isFileSupport());
        json.put("current", scenarioModel.getCurrent());
        json.put("total", scenarioModel.getTotal());
        json.put("phase", scenarioModel.getPhase());
        // lastResult appears only after setResult has stored a non-null result.
        if (scenarioModel.getResult() != null) {
            json.put("lastResult", scenarioModel.getResult().toJSON());
        }
        return json;
    }
}
