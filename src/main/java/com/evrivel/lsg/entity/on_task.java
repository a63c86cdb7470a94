/*
 * Mutable data holder for a task reply: a status and message string plus a nested ResultBean
 * carrying task, team-answer, point, ad and share values. Each field is reached only through a
 * plain getter and setter with no checks or conversion, so nothing enforces relations between
 * fields, such as answer counts against team size. Unset ints read 0, unset booleans false and
 * unset strings null.
 */
package com.evrivel.lsg.entity;

public class on_task {

    private String status;
    private String message;
    private ResultBean result;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ResultBean getResult() {
        return result;
    }

    public void setResult(ResultBean result) {
        this.result = result;
    }

    /**
     * Static nested class, so instances need no enclosing on_task; it repeats several field names
     * of CoordSA.ResultBean but is a separate type, so a change to one does not carry over to the
     * other.
     */
    public static class ResultBean {

        /**
         * Boolean fields use is-prefixed getters (isSuccess, isCoorLastTask, isRouteLastTask), the
         * JavaBeans naming that bean-based tools rely on to find the property name, so renaming
         * them to get-prefixed forms would change how such tools see these properties.
         */
        private boolean success;
        private int teamMembers;
        private int answerMembers;
        private int answerOkCount;

        /**
         * These accessors sit above the remainTime declaration; Java allows fields to be declared
         * anywhere in a class body, so this order has no effect.
         */
        public String getRemainTime() {
            return remainTime;
        }

        public void setRemainTime(String remainTime) {
            this.remainTime = remainTime;
        }

        /**
         * Kept as raw text; no parsing or unit is applied here, so callers decide how to read the
         * remaining time.
         */
        private String remainTime;
        private int coordinatePointSortNumber;
        private String taskText;
        private String adText;
        private String adImgUrl;
        private int adStayTime;
        private int shareCredits;
        private String shareImgUrl;
        /**
         * id and taskId are two separate ints with no link enforced between them; setting one
         * never changes the other.
         */
        private int id;
        private String name;
        /**
         * A free String; no enum or check limits which values it may hold.
         */
        private String taskType;
        private int credits;
        private int sortNumber;
        private int taskId;

        public int getTaskId() {
            return taskId;
        }

        public void setTaskId(int taskId) {
            this.taskId = taskId;
        }

        private int coordinatePointId;
        private String coordinatePointName;
        /**
         * Stored as a String with no allowed set of values checked here.
         */
        private String taskResult;
        private boolean coorLastTask;
        /**
         * The explicit false equals the default for a boolean field, so a new ResultBean reports
         * both last-task flags false until a setter is called.
         */
        private boolean routeLastTask = false;
        /**
         * Timestamp kept as text, like remainTime, with no format checked.
         */
        private String createdTimeStr;
        /**
         * Declared after its neighbours, with its getter and setter placed right below; field
         * order does not affect behaviour.
         */
        private int questionId;

        public int getQuestionId() {
            return questionId;
        }

        public void setQuestionId(int questionId) {
            this.questionId = questionId;
        }

        public int getTeamMembers() {
            return teamMembers;
        }

        public void setTeamMembers(int teamMembers) {
            this.teamMembers = teamMembers;
        }

        public int getAnswerMembers() {
            return answerMembers;
        }

        public void setAnswerMembers(int answerMembers) {
            this.answerMembers = answerMembers;
        }

        public int getAnswerOkCount() {
            return answerOkCount;
        }

        public void setAnswerOkCount(int answerOkCount) {
            this.answerOkCount = answerOkCount;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public int getCoordinatePointSortNumber() {
            return coordinatePointSortNumber;
        }

        public void setCoordinatePointSortNumber(int coordinatePointSortNumber) {
            this.coordinatePointSortNumber = coordinatePointSortNumber;
        }

        public String getTaskText() {
            return taskText;
        }

        public void setTaskText(String taskText) {
            this.taskText = taskText;
        }

        public String getAdText() {
            return adText;
        }

        public void setAdText(String adText) {
            this.adText = adText;
        }

        public String getAdImgUrl() {
            return adImgUrl;
        }

        public void setAdImgUrl(String adImgUrl) {
            this.adImgUrl = adImgUrl;
        }

        public int getAdStayTime() {
            return adStayTime;
        }

        public void setAdStayTime(int adStayTime) {
            this.adStayTime = adStayTime;
        }

        public int getShareCredits() {
            return shareCredits;
        }

        public void setShareCredits(int shareCredits) {
            this.shareCredits = shareCredits;
        }

        public String getShareImgUrl() {
            return shareImgUrl;
        }

        public void setShareImgUrl(String shareImgUrl) {
            this.shareImgUrl = shareImgUrl;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getTaskType() {
            return taskType;
        }

        public void setTaskType(String taskType) {
            this.taskType = taskType;
        }

        public int getCredits() {
            return credits;
        }

        public void setCredits(int credits) {
            this.credits = credits;
        }

        public int getSortNumber() {
            return sortNumber;
        }

        public void setSortNumber(int sortNumber) {
            this.sortNumber = sortNumber;
        }

        public int getCoordinatePointId() {
            return coordinatePointId;
        }

        public void setCoordinatePointId(int coordinatePointId) {
            this.coordinatePointId = coordinatePointId;
        }

        public String getCoordinatePointName() {
            return coordinatePointName;
        }

        public void setCoordinatePointName(String coordinatePointName) {
            this.coordinatePointName = coordinatePointName;
        }

        public String getTaskResult() {
            return taskResult;
        }

        public void setTaskResult(String taskResult) {
            this.taskResult = taskResult;
        }

        public boolean isCoorLastTask() {
            return coorLastTask;
        }

        public boolean isRouteLastTask() {
            return routeLastTask;
        }

        public void setCoorLastTask(boolean coorLastTask) {
            this.coorLastTask = coorLastTask;
        }

        public void setRouteLastTask(boolean routeLastTask) {
            this.routeLastTask = routeLastTask;
        }

        public String getCreatedTimeStr() {
            return createdTimeStr;
        }

        public void setCreatedTimeStr(String createdTimeStr) {
            this.createdTimeStr = createdTimeStr;
        }
    }
}
