package com.Fentalio.ExpressionTraining;

/**
 * One expression picture of the tests: its emotion category (0 to 6, that is emotion_1 to
 * emotion_7), the drawable name of the expression and of the base face it is flashed over.
 */
public class Emotion {

    int emotionIndex;
    String img;
    String baseImg;

    public Emotion(int emotionIndex, String img, String baseImg) {
        this.emotionIndex = emotionIndex;
        this.img = img;
        this.baseImg = baseImg;
    }

    public String getImg() {
        return img;
    }

    public String getBaseImg() {
        return baseImg;
    }
}
