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
        String uri;

        if (resultPhone.length > 1) {
            uri = resultPhone[1];
        } else {
            uri = resultPhone[0];
        }

        //присваиваем тип
        if (uri.contains("sip:")) {
            phone.setPhoneKey("sip:");
        } else if (uri.contains("tel:")) {
            phone.setPhoneKey("tel:");
        }


        //отрезаем тип
        String address = uri.replaceAll("sip:", "").replaceAll("tel:", "").replaceAll(">", "").replaceAll("<", "");
        //если содержит домен, то отрезаем
        int domenIndex = address.indexOf("@");
        // An @ at index 0 is not treated as a domain, so the whole string becomes the number.
        if (domenIndex > 0) {
            phone.setDomen(address.substring(domenIndex));
            phone.setPhoneNumber(address.substring(0, domenIndex));
        } else {
            phone.setPhoneNumber(address);
        }

        return phone;
    }

}
