/*
 * Holds a title and an image resource id for one spinner entry. toString returns the title, so an
 * adapter that shows toString displays it.
 */
package ru.torrobex.mobilelk.adapter;

public class SpinnerModel {
        private String title;
        private Integer imgRes;

        public SpinnerModel(String title, Integer imgRes){
            this.title =title;
            this.imgRes =imgRes;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setImage(Integer imgRes) {
            this.imgRes = imgRes;
        }

        public String getTitle() {
            return title;
        }

        /**
         * May return null, since the constructor and setImage accept any boxed Integer.
         */
        public Integer getImage() {
            return imgRes;
        }

        @Override
        public String toString() {
            return title;
        }
    }
