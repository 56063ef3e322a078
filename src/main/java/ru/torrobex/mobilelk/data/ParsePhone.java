package ru.torrobex.mobilelk.data;

/**
 * Разделение ввода данных
 * с целью получения типа и значения
 * при отсутствии присвоения по умолчанию
 */
public class ParsePhone {

    public static Phone parsePhone(String parsePhone) {
        Phone phone = new Phone();
        String[] resultPhone = parsePhone.split(" <");
        String s;

        if (resultPhone.length > 1) {
            s = resultPhone[1];
        } else {
            s = resultPhone[0];
        }

        //присваиваем тип
        if (s.contains("sip:")) {
            phone.setPhoneKey("sip:");
        } else if (s.contains("tel:")) {
            phone.setPhoneKey("tel:");
        }


        //отрезаем тип
        String s1 = s.replaceAll("sip:", "").replaceAll("tel:", "").replaceAll(">", "").replaceAll("<", "");
        //если содержит домен, то отрезаем
        int domenIndex = s1.indexOf("@");
        // An @ at index 0 is not treated as a domain, so the whole string becomes the number.
        if (domenIndex > 0) {
            phone.setDomen(s1.substring(domenIndex));
            phone.setPhoneNumber(s1.substring(0, domenIndex));
        } else {
            phone.setPhoneNumber(s1);
        }

        return phone;
    }

}
