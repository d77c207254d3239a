/*
 * Carries one parsed device response: its type word, its body as a hex string and whether it is
 * complete. SerialInputOutputManager passes only complete frames to its listener.
 */
package com.allenex.hardware.hardware;

/**
 * 标准的数据类，一问一帧
 */
class DataFrame {
    private String type;
    private String body;
    private boolean isFinished;

    public DataFrame(String type, String body, boolean isFinished) {
        this.type = type;
        this.body = body;
        this.isFinished = isFinished;
    }

    public String getType() {
        return type;
    }

    public String getBody() {
        return body;
    }

    /**
     * Appends more hex text; body must not be null, which clear keeps true by resetting to empty
     * strings.
     */
    public void concat(String data){
        this.body = this.body.concat(data);
    }

    public void setFinished(boolean finished) {
        isFinished = finished;
    }

    public boolean isFinished() {
        return isFinished;
    }

    public void clear(){
        body="";
        type="";
        isFinished=false;
    }

    @Override
    public String toString() {
        return "DataFrame{" +
                "type='" + type + '\'' +
                ", body='" + body + '\'' +
                ", isFinished=" + isFinished +
                '}';
    }
}
