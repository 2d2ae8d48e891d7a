package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.wallet.ui.theme.IxlezaSuccess

internal val loginFlowLambda1: @Composable () -> Unit = @Composable {
    Column(Modifier.padding(horizontal = 12.dp, vertical = 11.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon has no description because the heading beside it carries the meaning. It
            // shares the success tint with that heading.
            Icon(Icons.Filled.PersonAdd, null, Modifier.size(16.dp), tint = IxlezaSuccess)
            Spacer(Modifier.width(7.dp))
            Text("حساب کاربری ندارید؟", color = IxlezaSuccess, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
        }
        Spacer(Modifier.height(5.dp))
        // The explicit 17sp lineHeight, about 1.5 times the 11sp size, keeps this multi-line
        // paragraph readable. The string is split only for source width and joins into one
        // paragraph.
        Text(
            "همین حالا داخل برنامه ثبت‌نام کنید — شمارهٔ خود را وارد کنید و ادامه را بزنید. " +
                "ثبت‌نام با پیامک واقعی، تطبیق کد ملی از شاهکار و استعلام هویتی از ثبت‌احوال، " +
                "کامل و بدون مراجعه به سایت انجام می‌شود و حساب شما با نام رسمی شما ساخته می‌شود.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            lineHeight = 17.sp,
        )
    }
}
