package com.renvitia.duni;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int guindo = 0x7f050069;
        public static int ic_launcher_background = 0x7f05006c;
        public static int purple_200 = 0x7f050305;
        public static int purple_500 = 0x7f050306;
        public static int purple_700 = 0x7f050307;
        public static int teal_200 = 0x7f050314;
        public static int teal_700 = 0x7f050315;
        public static int white = 0x7f050318;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f0700a6;
        public static int ic_launcher_foreground = 0x7f0700a7;
        public static int logo_duni = 0x7f0700b1;
    }

    public static final class id {
        private id() {}

        public static int action_cerrar_sesion = 0x7f08003b;
        public static int action_mis_datos = 0x7f080042;
        public static int btnFiltrar = 0x7f080069;
        public static int btnGuardar = 0x7f08006a;
        public static int btnHoy = 0x7f08006b;
        public static int btnLogin = 0x7f08006c;
        public static int btnMes = 0x7f08006d;
        public static int btnSemana = 0x7f08006e;
        public static int cardCumpleanos = 0x7f080073;
        public static int cardEnlaces = 0x7f080074;
        public static int cardHorario = 0x7f080075;
        public static int cardIdentificacion = 0x7f080076;
        public static int cardMiAsistencia = 0x7f080077;
        public static int cardMiCuenta = 0x7f080078;
        public static int cardMisCursos = 0x7f080079;
        public static int cardPagos = 0x7f08007a;
        public static int etApellidos = 0x7f0800ca;
        public static int etNombres = 0x7f0800cb;
        public static int etParentesco = 0x7f0800cc;
        public static int etPassword = 0x7f0800cd;
        public static int etTelefono = 0x7f0800ce;
        public static int etUsuario = 0x7f0800cf;
        public static int main = 0x7f080111;
        public static int progressBar = 0x7f080182;
        public static int rvAsistencias = 0x7f080190;
        public static int tilApellidos = 0x7f0801ec;
        public static int tilNombres = 0x7f0801ed;
        public static int tilParentesco = 0x7f0801ee;
        public static int tilTelefono = 0x7f0801ef;
        public static int toolbar = 0x7f0801f5;
        public static int tvEstado = 0x7f080204;
        public static int tvEstudianteInfo = 0x7f080205;
        public static int tvFecha = 0x7f080206;
        public static int tvFechaFin = 0x7f080207;
        public static int tvFechaInicio = 0x7f080208;
        public static int tvHoraIngreso = 0x7f080209;
        public static int tvHoraSalida = 0x7f08020a;
        public static int tvIcono = 0x7f08020b;
        public static int tvMensaje = 0x7f08020c;
    }

    public static final class layout {
        private layout() {}

        public static int activity_asistencia = 0x7f0b001c;
        public static int activity_dashboard = 0x7f0b001d;
        public static int activity_main = 0x7f0b001e;
        public static int activity_my_application = 0x7f0b001f;
        public static int activity_my_firebase_messaging_service = 0x7f0b0020;
        public static int activity_notification_helper = 0x7f0b0021;
        public static int activity_registro_apoderado = 0x7f0b0022;
        public static int item_asistencia = 0x7f0b0035;
    }

    public static final class menu {
        private menu() {}

        public static int menu_dashboard = 0x7f0d0000;
        public static int menu_registro = 0x7f0d0001;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f11001c;
        public static int gcm_defaultSenderId = 0x7f110047;
        public static int google_api_key = 0x7f110048;
        public static int google_app_id = 0x7f110049;
        public static int google_crash_reporting_api_key = 0x7f11004a;
        public static int google_storage_bucket = 0x7f11004b;
        public static int project_id = 0x7f1100b8;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_Duni = 0x7f120059;
        public static int Theme_Duni = 0x7f120228;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
    }
}
