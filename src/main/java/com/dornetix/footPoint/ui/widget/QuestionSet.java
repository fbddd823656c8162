/*
 * Holder for one questionnaire and its questions. The id, code and name can be set but not read
 * through this class, while the question list starts empty and is returned as the live list.
 */
package com.dornetix.footPoint.ui.widget;

import java.util.ArrayList;

/**
 * 一份問卷／問答：題目清單（OrderGroup）。
 */
public class QuestionSet {

    private String id;
    private String code;
    private String name;
    private String psychologicalId;
    private ArrayList<OrderGroup> questions = new ArrayList<OrderGroup>();

    public void setId(String id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPsychologicalId() {
        return psychologicalId;
    }

    public ArrayList<OrderGroup> getQuestions() {
        return questions;
    }

    public void setQuestions(ArrayList<OrderGroup> questions) {
        this.questions = questions;
    }
}
